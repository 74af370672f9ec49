package com.dormevex.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.ListView;

import com.dormevex.ui.MenuDialog;

/**
 * The menu dialog with the native ad on top of its items, when one is loaded. The ad shown is
 * released when the dialog closes.
 */
public class NativeAdDialogMenu extends MenuDialog {
	private final NativeAdUnit mAdUnit;
	private NativeAdUnit.AdContent mAdContent = null;

	public NativeAdDialogMenu(Context context, Menu menu, NativeAdUnit adUnit) {
		super(context, menu);
		mAdUnit = adUnit;
	}

	@Override
	protected void addHeaderViews(ListView listView) {
		mAdContent = mAdUnit.getAdContent();
		if (mAdContent == null) return;
		listView.addHeaderView(mAdContent.getView(), null, false);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAdContent.destroy();
				mAdContent = null;
			}
		});
	}
}
