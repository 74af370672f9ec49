/*
 * Sizes a banner container to exactly the height of an anchored adaptive banner for its measured
 * width. On API 35 and up it adds room for the top display cutout. The cutout height is captured
 * from window insets and then used in onMeasure.
 */
package com.dormevex.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdFrameLayout extends FrameLayout implements View.OnApplyWindowInsetsListener {
	private int mCutoutTop = 0;

	public AdFrameLayout(Context context) {
		super(context);

		setOnApplyWindowInsetsListener(this);
	}

	public AdFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnApplyWindowInsetsListener(this);
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		// WindowInsets.Type exists only from API 30; below that the value stays 0.
		if (Build.VERSION.SDK_INT >= 30) {
			Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout());
			mCutoutTop = insets.top;
		}
		// Insets are returned unconsumed so child views still receive them.
		return windowInsets;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The width is converted to dp for the ad library, and the returned dp height is converted
		// back to pixels. For example, 1080 px at density 2.75 gives 392 dp, and a 50 dp banner
		// becomes 137 px (137.5 truncated).
		int adWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) / metrics.density);
		AdSize minAdHeight = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
		final int adHeight = (int) (metrics.density * minAdHeight.getHeight());

		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((Build.VERSION.SDK_INT >= 35) ? (mCutoutTop + adHeight) : adHeight, MeasureSpec.EXACTLY));
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
