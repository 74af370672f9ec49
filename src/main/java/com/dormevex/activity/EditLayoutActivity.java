/*
 * Shows a full-screen editor where a set of layout items, drawn as bitmaps or labelled boxes over
 * a grid, can be selected, dragged, resized and shown or hidden, and then saved. Every item's
 * rectangle lives in mLayout; LayoutItem reads that rectangle through getRect, and LayoutView
 * changes it in place from touch events, always snapping motion to the layout unit and clamping
 * the result with EmuLayout.reviseRect. A long press on an item stores it in mView.mLongClickItem,
 * and the activity's context-menu callbacks then resize that item and clear the field. The back
 * key opens a menu dialog instead of leaving. Only its save entry writes the layout before the
 * activity finishes.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.ads.AdUtils;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.layout.LayoutPreferences;
import com.dormevex.ui.MenuDialog;
import com.dormevex.utils.PreferencesMan;

public class EditLayoutActivity extends BaseActivity {

	/**
	 * Intent extra holding an ActivityInfo orientation constant. When it is absent, mOrientation
	 * keeps its portrait default.
	 */
	public final static String INTENT_ORIENTATION = "Orientation";

	public final static int PREF_FULLSCREEN = R.string.pref_key_layout_fullscreen;
	public final static int PREF_HIDE_NAVBAR = R.string.pref_key_layout_hide_navbar;

	/**
	 * Opacity applied to items built with alpha=true: (int)(255 * 0.6) gives 153.
	 */
	public final static float VPAD_ALPHA = 0.6f;

	private boolean mFullscreen = true;
	private boolean mHideNavBar = true;

	private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	private EmuLayout mLayout = null;
	private FrameLayout mFrame = null;
	private LayoutView mView = null;
	private TextView mTextViewInfo = null;
	/**
	 * While true, the item with index 9 (the game frame) cannot be dragged. The options menu shows
	 * this flag as a checked entry.
	 */
	private boolean mFixedScreen = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the two window preferences before setFullScreen runs further down, so the flags
		// applied match the stored settings.
		loadPreferences();

		// Android accepts requestWindowFeature only before setContentView, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_layout);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		mTextViewInfo = (TextView) findViewById(R.id.textView_info);

		mFrame = (FrameLayout) findViewById(R.id.FrameLayout_main);
		mOrientation = getIntent().getIntExtra(INTENT_ORIENTATION, mOrientation);
		setRequestedOrientation(mOrientation);

		// The layout object owns every item rectangle used below. init sizes them for the current
		// density.
		mLayout = new EmuLayout(this, 1 | EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL));
		mLayout.init(getLayoutDensity());

		mView = new LayoutView(this);
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mFrame.addView(mView, layoutParams);
		// Without this registration, openContextMenu on mView, used for the size menu, would show
		// nothing.
		registerForContextMenu(mView);


		// Uses the physical display size, including system bar areas, so the layout has dimensions
		// before the view's first onLayout pass refines them.
		Point size = new Point(0, 0);
		getWindowManager().getDefaultDisplay().getRealSize(size);
		mLayout.updateLayout(this, size.x, size.y);

		setFullScreen();
		// Immersive-sticky mode can still let the bars reappear. This listener re-hides them as
		// soon as the system reports them visible again.
		mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The system bars came back, so hide them again while hiding the navigation bar is
				// enabled.
				if (mHideNavBar && (visibility == View.SYSTEM_UI_FLAG_VISIBLE)) {
					setFullScreen();
				}
			}
		});

		// The banner frame is added in every orientation except fixed landscape.
		if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			AdUtils.addAdFrame(this, getResources().getIdentifier("app_ads_unitid_banner", "string", getPackageName()));
	}

	/**
	 * Applies the preference-driven window flags. It is called at creation, on regaining focus,
	 * and whenever the bars reappear, because dialogs and system gestures can reset them.
	 */
	private void setFullScreen() {
		if (mFullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (mHideNavBar) {
			mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	/**
	 * Dialogs opened by this editor take focus away. Reapplying full screen when focus comes back
	 * restores the immersive state they may have cleared.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus)
			setFullScreen();
	}

	private void loadPreferences() {
		mFullscreen = PreferencesMan.getBoolean(this, PREF_FULLSCREEN, mFullscreen);
		mHideNavBar = PreferencesMan.getBoolean(this, PREF_HIDE_NAVBAR, mHideNavBar);
	}

	/**
	 * Back never leaves directly. The user must pick Save or Cancel from the menu, so unsaved
	 * edits are not dropped by a stray back press.
	 */
	@Override
	public void onBackPressed() {
		showPopupMenu();
	}

	/**
	 * Clears and inflates the menu each time so the fixed-screen check mark follows mFixedScreen.
	 * showPopupMenu also calls this to fill a Menu it never shows itself.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.editlayout, menu);

		if (mFixedScreen)
			menu.findItem(R.id.menu_editlayout_fixed_screen).setChecked(true);

		return true;
	}

	/**
	 * Serves both the system options menu and MenuDialog clicks. It reports every item as handled,
	 * including ids it does not know.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_editlayout_reset) {
			onReset();
		} else if (id == R.id.menu_editlayout_items) {
			onItems();
		} else if (id == R.id.menu_editlayout_save) {
			onSave();
		} else if (id == R.id.menu_editlayout_cancel) {
			finish();
		} else if (id == R.id.menu_editlayout_menu_button_size) {
			onMenuItemSize();
		} else if (id == R.id.menu_editlayout_fixed_screen) {
			onFixedScreen();
		} else if (id == R.id.menu_editlayout_frame_size) {
			showFrameSizeDialog();
		}

		return true;
	}

	private void showPopupMenu() {
		// A long-press check still pending from the touch that opened this dialog would otherwise
		// fire a context menu on top of it.
		mView.cancelLongClickRunnable();
		// The PopupMenu is never shown. It only supplies an inflated Menu that MenuDialog
		// displays.
		PopupMenu popupMenu = new PopupMenu(this, mView);
		onPrepareOptionsMenu(popupMenu.getMenu());
		MenuDialog dialog = new MenuDialog(this, popupMenu.getMenu());
		dialog.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		dialog.show();
	}

	private void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_reset);

		// smallest, small, normal, large, largest
		final int[] itemSize = { 0, 1, 2, 3, 4 };
		String[] items = {
				getString(R.string.menu_editlayout_button_smallest),
				getString(R.string.menu_editlayout_button_small),
				getString(R.string.menu_editlayout_button_normal),
				getString(R.string.menu_editlayout_button_large),
				getString(R.string.menu_editlayout_button_largest)
		};

		// Defaults to the middle entry (normal) when the current vpad size matches none of 0..4.
		int selectedItem = 2;
		for (int i = 0; i < itemSize.length; i++) {
			if (mLayout.getVPadSize() == itemSize[i]) {
				selectedItem = i;
				break;
			}
		}
		builder.setTitle(R.string.menu_editlayout_button_title);
		builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking a size resets every item to its default rectangle at that size and drops
				// the selection, since the old handle position is no longer valid.
				mView.restoreDefault(EditLayoutActivity.this, itemSize[which]);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.show();	}

	private void onItems() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_items);

		// The order here must match both the string array used as labels and the which cases
		// below: vpad, quick save, quick load, fast forward.
		boolean[] checked = {
				mLayout.isVpadEnabled(),
				mLayout.isQuickSaveEnabled(),
				mLayout.isQuickLoadEnabled(),
				mLayout.isFastForwardEnabled()
		};

		builder.setMultiChoiceItems(R.array.title_array_editlayout_items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which) {
					case 0:	mLayout.setVPadEnabled(isChecked);break;
					case 1:	mLayout.setQuickSaveEnabled(isChecked);break;
					case 2:	mLayout.setQuickLoadEnabled(isChecked);break;
					case 3:	mLayout.setFastForwardEnabled(isChecked);
				}
				// LayoutItem.draw skips disabled items, so invalidating is enough to show or hide
				// the toggled item at once.
				mView.invalidate();
			}
		});
		builder.setNegativeButton(getString(R.string.button_close), null);
		builder.show();
	}


	/**
	 * Full-screen canvas that draws the grid and all items, and turns single-pointer touches into
	 * select, move, resize and long-press actions on LayoutItems.
	 */
	private class LayoutView extends View {

		private final static int COLOR_LINE = 0xff0000ff;
		private final static int COLOR_LINE2 = 0xffff0000;
		private final static int COLOR_TEXT = 0xff0000ff;

		private final static int TEXT_SIZE = 14;
		private final static int SELECTED_ITEM_LINE_STROKE = 3;

		/**
		 * Holds up to 16 items, filled in order with unused slots left null. With L/R, AB, X/Y and
		 * YB all enabled the count is 5+2+1+2+1+3+2 = 16, which fills the array exactly.
		 */
		private LayoutItem[] mItems = new LayoutItem[16];
		private LayoutItem mMenuItem = null;
		private LayoutItem mGameFrameItem = null;

		private LayoutItem mSelectedItem = null;
		private Paint mPaintLines = new Paint();
		private Paint mPaintLine = new Paint();
		private Paint mPaintLine2 = new Paint();

		/**
		 * A single drawable shared by every item. Its bounds are reset to the owner's handle rect
		 * each time it is drawn.
		 */
		private Drawable mHandleDrawable = null;

		/**
		 * Set when the menu-button item is touched down. It is cleared once the finger drags at
		 * least one unit or a long press fires, so only a plain tap opens the menu on release.
		 */
		private boolean mShowMenu = false;
		
		/**
		 * Touch-down point. Move deltas are measured from here for the whole drag, not from the
		 * previous move event.
		 */
		private int mStartX = 0;
		private int mStartY = 0;

		private Handler mHandler = new Handler(Looper.getMainLooper());
		private Runnable mLongClickRunnable = null;

		/**
		 * Item that the next context-menu size choice applies to. It is set by a long press or by
		 * the menu-size entry and cleared after a size is applied.
		 */
		private LayoutItem mLongClickItem = null;

		private LayoutView(Context context) {
			super(context);
			mPaintLines.setColor(Color.DKGRAY);
			mPaintLines.setAlpha(96);

			mPaintLine.setColor(COLOR_LINE);
			mPaintLine2.setColor(COLOR_LINE2);
			mPaintLine2.setStrokeWidth(SELECTED_ITEM_LINE_STROKE);

			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.edit_layout_zoom);
			mHandleDrawable = imageView.getDrawable();

			int index = 0;

			mItems[index++] = new LayoutItem(this, context, 0, R.drawable.game_dpad, R.drawable.game_dpad2, true, true, true);
			mItems[index++] = new LayoutItem(this, context, 1, R.drawable.game_a_button, R.drawable.game_a_button2, true, true, true);
			mItems[index++] = new LayoutItem(this, context, 2, R.drawable.game_b_button, R.drawable.game_b_button2, true, true, true);

			mItems[index++] = new LayoutItem(this, context, 3, R.drawable.game_start, R.drawable.game_start2, true, true, true);
			mItems[index++] = new LayoutItem(this, context, 4, R.drawable.game_select, R.drawable.game_select2, true, true, true);

			if (mLayout.isLREnabled()) {
				mItems[index++] = new LayoutItem(this, context, 5, R.drawable.game_l_button, R.drawable.game_l_button2, true, true, true);
				mItems[index++] = new LayoutItem(this, context, 6, R.drawable.game_r_button, R.drawable.game_r_button2, true, true, true);
			}
			
			// The AB and YB entries are labelled boxes built with movable=false. They are never
			// hit-tested and are repositioned only through updateAB.
			if (mLayout.isABEnabled()) {
				//テキストABボタン
				mItems[index++] = new LayoutItem(this, 7, Color.GRAY, getString(R.string.msg_editlayout_ab), true, false, false);
			}

			if (mLayout.isXYEnabled()) {
				//X,Yボタン
				mItems[index++] = new LayoutItem(this, context, 13, R.drawable.game_x_button, R.drawable.game_x_button2, true, true, true);
				mItems[index++] = new LayoutItem(this, context, 14, R.drawable.game_y_button, R.drawable.game_y_button2, true, true, true);
			}

			if (mLayout.isYBEnabled()) {
				//テキストYBボタン
				mItems[index++] = new LayoutItem(this, 15, Color.GRAY, getString(R.string.msg_editlayout_yb), true, false, false);
			}

			// A zero second resource leaves these items without a pressed bitmap, so they look the
			// same while dragged.
			mItems[index++] = new LayoutItem(this, context, 10, R.drawable.game_save_button, 0, true, true, true);
			mItems[index++] = new LayoutItem(this, context, 11, R.drawable.game_load_button, 0, true, true, true);
			mItems[index++] = new LayoutItem(this, context, 12, R.drawable.game_ff_button, 0, true, true, true);

			// The menu button and game frame are also kept in fields so other code can target them
			// directly.
			mItems[index++] = mMenuItem = new LayoutItem(this, context, 8, R.drawable.game_menu, R.drawable.game_menu2, true, true, true);
			// The game frame is movable but not resizable. Its long press opens the frame scale
			// dialog instead of the size menu.
			mItems[index++] = mGameFrameItem = new LayoutItem(this, 9, Color.CYAN, getString(R.string.msg_editlayout_screen), true, true, false);
		}

		private void saveLayout() {
			mLayout.saveLayout(EditLayoutActivity.this);
		}
		/**
		 * Recomputes the layout from the parent frame's size only when the bounds actually change.
		 * The label shows either pixel dimensions such as "1080 x 1920" or the orientation title,
		 * depending on the multiple-save preference.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if (!changed)
				return;

			int width = mFrame.getWidth();
			int height = mFrame.getHeight();

			mLayout.updateLayout(EditLayoutActivity.this, width, height);

			String info = getString(R.string.msg_editlayout);
			if (LayoutPreferences.isEnabledSaveMultiple(EditLayoutActivity.this)) {
				mTextViewInfo.setText(mLayout.getWidth() + " x " + mLayout.getHeight() + info);
			} else {
				if (mLayout.isLandscape())
					mTextViewInfo.setText(getString(R.string.pref_title_vpad_edit_layout_landscape) + info);
				else
					mTextViewInfo.setText(getString(R.string.pref_title_vpad_edit_layout_portrait) + info);
			}
		}


		private void restoreDefault(Context context, int vpadSize) {
			mLayout.restoreDefault(context, vpadSize);

			setSelectedItem(null);

			invalidate();
		}

		/**
		 * Draws grid lines at every multiple of the layout unit. For example, width 1080 with unit
		 * 40 gives 27 vertical lines at x = 0, 40, …, 1040.
		 */
		private void drawLines(Canvas canvas) {
			int unit = mLayout.getLayoutUnit();
			int width = mLayout.getWidth();
			int height = mLayout.getHeight();

			int xCount = width / unit;
			int yCount = height / unit;

			for (int i = 0; i < xCount; i++)
				canvas.drawLine(unit * i, 0, unit * i, height, mPaintLines);

			for (int i = 0; i < yCount; i++)
				canvas.drawLine(0, unit * i, width, unit * i, mPaintLines);
		}


		@Override
		protected void onDraw(Canvas canvas) {
			drawLines(canvas);

			// Draws in reverse order so items earlier in mItems end up on top. onDown scans
			// forward, so a tap picks the item that is visible on top.
			for (int i = mItems.length - 1; i >= 0; i--) {
				if(mItems[i] != null)
					mItems[i].draw(canvas);
			}
		}


		/**
		 * Only the primary pointer's coordinates are used, and extra pointers are ignored.
		 * Returning true keeps MOVE and UP events coming after DOWN.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int eventAction = event.getAction();

			switch (eventAction & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:// 1点目が置かれた
					onDown((int)event.getX(), (int)event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					onMove((int)event.getX(), (int)event.getY());
					break;
				case MotionEvent.ACTION_UP:
					onUp((int)event.getX(), (int)event.getY());
					break;
				default:
					break;
			}

			return true;
		}

		/**
		 * Deselecting resets the old item's drag mode and handle. Selecting gives the new item a
		 * handle and clamps its rect through setDragMode(NONE).
		 */
		private void setSelectedItem(LayoutItem item) {
			if (mSelectedItem != null)
				mSelectedItem.setSelected(false);

			if (item != null)
				item.setSelected(true);

			mSelectedItem = item;
		}

		private void setLongClickRunnable() {
			mLongClickRunnable = new Runnable() {

				@Override
				public void run() {
					onLongClickCheck();
				}
			};
			// Fires onLongClickCheck on the main thread after the system long-press timeout,
			// unless a move of at least one unit, a release or the menu cancels it first.
			mHandler.postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());
		}


		private void cancelLongClickRunnable() {
			if (mLongClickRunnable != null) {
				mHandler.removeCallbacks(mLongClickRunnable);
				mLongClickRunnable = null;
			}
		}

		/**
		 * The resize handle lies outside the item's own rect, so it is tested first. Touching it
		 * keeps the current selection and starts a resize instead of a new hit test.
		 */
		private void onDown(int x, int y) {
			if((mSelectedItem != null) && (mSelectedItem.mHandleRect != null) && mSelectedItem.mHandleRect.contains(x, y)) {
				mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_RESIZE);
				mStartX = x;
				mStartY = y;
				return;
			}

			setSelectedItem(null);
			//選択状態の変更
			for (int i = 0; i < mItems.length; i++) {
				if (mItems[i] == null)
					continue;
				if (!mItems[i].mMovable)
					continue;

				if (mItems[i].contains(x, y)) {
					if (mItems[i].getRect() == null)
						continue;

					setSelectedItem(mItems[i]);
					break;
				}
			}

			if (mSelectedItem != null) {
				mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_MOVE);

				mStartX = x;
				mStartY = y;

				// Resizable items arm a long press for the size menu, and the game frame arms one
				// for the frame scale dialog.
				if (mSelectedItem.mResizable)
					setLongClickRunnable();
				// game frame
				if (mSelectedItem.mItemIndex == 9)
					setLongClickRunnable();

				// menu button
				if (mSelectedItem.mItemIndex == 8)
					mShowMenu = true;
			}

			invalidate();
		}

		private void onMove(int x, int y) {
			if (mSelectedItem != null) {
				// Snaps the delta toward zero to a multiple of the unit. Java's % keeps the sign,
				// so with unit 20, -57 becomes -57 - (-17) = -40. Jitter below one unit is ignored
				// and does not cancel a pending long press.
				int x2 = x - mStartX;
				int y2 = y - mStartY;

				x2 -= x2 % mLayout.getLayoutUnit();
				y2 -= y2 % mLayout.getLayoutUnit();
				if ((x2 != 0)||(y2 != 0)) {
					cancelLongClickRunnable();

					// game frame stays in place while the screen is fixed
					if (mFixedScreen  && (mSelectedItem.mItemIndex == 9))
						return;

					mShowMenu = false;

					// move and resize both add the delta to mDragStartRect, which setDragMode
					// captured on touch-down, so errors do not build up across events.
					if (mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_MOVE) {
						mSelectedItem.move(x2, y2);
						invalidate();
					} else if (mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_RESIZE) {
						mSelectedItem.resize(x2, y2);
						invalidate();
					}
				}
			}
		}

		private void onUp(int x, int y) {
			cancelLongClickRunnable();
			if (mSelectedItem == null)
				return;

			// The menu opens only when the menu button was tapped without being dragged.
			if (mShowMenu) {
				showPopupMenu();
				mShowMenu = false;
			}

			if (mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_NONE)
				return;

			// Ending the drag clamps the rect to the layout and recomputes the handle corner from
			// the item's new position.
			mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_NONE);
			mSelectedItem.updateHandleRect();

			invalidate();
		}

		private void onLongClickCheck() {
			cancelLongClickRunnable();

			if (mSelectedItem == null)
				return;

			if (mSelectedItem.getRect() == null)
				return;

			mShowMenu = false;

			// Recorded before the drag is stopped so the context-menu callbacks know which item to
			// resize. Setting DRAG_MODE_NONE makes later moves in this touch do nothing.
			mLongClickItem = mSelectedItem;

			mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_NONE);
			invalidate();

			if (mSelectedItem.mResizable)
				openContextMenu(LayoutView.this);
			else if(mSelectedItem.mItemIndex == 9)
				showFrameSizeDialog();
		}
	}


	/**
	 * One on-screen item identified by mItemIndex. It draws itself at the rect that mLayout holds
	 * for that index and changes that rect when moved or resized.
	 */
	private class LayoutItem {
		private static final int DRAG_MODE_NONE = 0;
		private static final int DRAG_MODE_MOVE = 1;
		private static final int DRAG_MODE_RESIZE = 2;

		private static final int HANDLE_SIZE = 40;

		private LayoutView mParent;
		private boolean mSelected = false;
		private boolean mMovable;
		private boolean mResizable;

		private String mText;

		private Bitmap mBitmap1 = null;
		private Bitmap mBitmap2 = null;

		private Rect mRectSrc = null;

		private int mItemIndex = 0;

		private Paint mPaintBitmap = new Paint();
		private Paint mPaintText = new Paint();
		private Paint mPaintBack = new Paint();

		private Rect mHandleRect = null;
		/**
		 * Bit mask of the corner where the handle sits (1 left, 2 right, 4 top, 8 bottom). The
		 * opposite corner stays fixed during resizes.
		 */
		private int mHandleCorner = 0;

		private int mDragMode = DRAG_MODE_NONE;
		/**
		 * Snapshot of the rect taken when a move or resize starts. It is null whenever no drag is
		 * active.
		 */
		private Rect mDragStartRect = null;

		private int mTextCenter = 0;

		/**
		 * Builds a text-box item with a background colour. Text is sized as density × 14, so
		 * density 3 gives 42 px.
		 */
		private LayoutItem(LayoutView parent, int itemIndex, int backColor, String text, boolean alpha, boolean movable, boolean resizable) {
			mParent = parent;
			mItemIndex = itemIndex;
			mMovable = movable;
			mResizable = resizable;

			mText = text;

			mPaintBack.setColor(backColor);

			mPaintText.setColor(LayoutView.COLOR_TEXT);
			mPaintText.setTextSize(EditLayoutActivity.this.mLayout.getDensity() * LayoutView.TEXT_SIZE);
			mPaintText.setAntiAlias(true);
			mPaintText.setTextAlign(Paint.Align.CENTER);

			if (alpha) {
				int intAlpha = (int) (255 * VPAD_ALPHA);
				mPaintBack.setAlpha(intAlpha);
				mPaintText.setAlpha(intAlpha);
			}
			Paint.FontMetrics metrics = mPaintText.getFontMetrics();
			// Converts the font metrics into the offset that centres the text vertically at the
			// rect's centre. With ascent -30 and descent 8, -(-22/2) = 11, so the baseline sits at
			// centerY + 11.
			mTextCenter = (int) -((metrics.ascent + metrics.descent) / 2);

		}


		/**
		 * Builds a bitmap item. A zero resource1 leaves mBitmap1 null, which makes draw fall back
		 * to the text path with an empty string.
		 */
		private LayoutItem(LayoutView parent, Context context, int itemIndex, int resource1, int resource2, boolean alpha, boolean movable, boolean resizable) {
			mText = "";
			mParent = parent;
			mItemIndex = itemIndex;
			mMovable = movable;
			mResizable = resizable;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at native pixel size. Scaling happens only when drawing, from mRectSrc to
			// the item rect.
			options.inScaled = false;

			Resources resources = context.getResources();
			if (resource1 != 0) {
				mBitmap1 = BitmapFactory.decodeResource(resources, resource1, options);
				mRectSrc = new Rect(0, 0, mBitmap1.getWidth(), mBitmap1.getHeight());
			}

			if (resource2 != 0)
				mBitmap2 = BitmapFactory.decodeResource(resources, resource2, options);

			mPaintBitmap.setAntiAlias(true);
		}

		private boolean contains(int x, int y) {
			Rect rect = getRect();
			if (rect == null)
				return false;

			return rect.contains(x, y);
		}

		/**
		 * Items with no rect, an empty rect or a disabled state are not drawn at all. contains
		 * still uses the rect, though, so a hidden item can still be hit-tested.
		 */
		private void draw(Canvas canvas) {
			Rect rect = EditLayoutActivity.this.mLayout.getItemRect(mItemIndex);

			if (rect == null)
				return;
			if (rect.isEmpty())
				return;

			if (!EditLayoutActivity.this.mLayout.isItemEnabled(mItemIndex))
				return;

			if (mBitmap1 != null) {
				if (mBitmap2 != null) {
					// The second bitmap marks an item while it is being moved. It is not used
					// while resizing.
					Bitmap bitmap = (mDragMode != DRAG_MODE_MOVE) ? mBitmap1 : mBitmap2;
					canvas.drawBitmap(bitmap, mRectSrc, rect, mPaintBitmap);
				} else {
					canvas.drawBitmap(mBitmap1, mRectSrc, rect, mPaintBitmap);
				}
			} else {
				canvas.drawRect(rect, mPaintBack);
				canvas.drawText(mText, rect.centerX(), rect.centerY() + mTextCenter, mPaintText);
			}

			if (mMovable)
				drawLines(canvas, rect, mSelected ? mParent.mPaintLine2 : mParent.mPaintLine);

			// The handle is hidden during a move because it would lag behind the item until
			// updateHandleRect runs on release.
			if(mResizable && (mDragMode != DRAG_MODE_MOVE)) {
				drawHandle(canvas);
			}
		}

		private void drawLines(Canvas canvas, Rect rect, Paint paint) {
			canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
			canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
			canvas.drawLine(rect.right, rect.bottom, rect.right, rect.top, paint);
			canvas.drawLine(rect.right, rect.top, rect.left, rect.top, paint);
		}

		private void drawHandle(Canvas canvas) {
			if(mHandleRect == null)
				return;

			mParent.mHandleDrawable.setBounds(mHandleRect);
			mParent.mHandleDrawable.draw(canvas);
			drawLines(canvas, mHandleRect, mParent.mPaintLine2);
		}

		private Rect getRect() {
			return EditLayoutActivity.this.mLayout.getItemRect(mItemIndex);
		}

		/**
		 * Applies a preset size 0..4 from the item's default size while keeping the corner
		 * opposite the handle fixed. For example, with the handle at right|bottom (2|8), left and
		 * top stay put and right = left + w.
		 */
		private void setSize(int size) {
			Rect newSize = new Rect(getRect());
			Rect src = EmuLayout.getItemDefaultSize(mItemIndex, size, mLayout.getDensity(), mLayout.getLayoutFlags());

			int w = src.right - src.left;
			int h = src.bottom - src.top;

			// corner bits: 1 = left, 2 = right, 4 = top, 8 = bottom
			switch (mHandleCorner) {
				case 2 | 8:
					newSize.right = newSize.left + w;
					newSize.bottom = newSize.top + h;
					// The flags passed to reviseSize name the fixed corner, which is the bitwise
					// opposite of the handle corner.
					EmuLayout.reviseSize(newSize, mItemIndex, 1 | 4, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
				case 1 | 8:
					newSize.left = newSize.right - w;
					newSize.bottom = newSize.top + h;
					EmuLayout.reviseSize(newSize, mItemIndex, 2 | 4, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
				case 2 | 4:
					newSize.right = newSize.left + w;
					newSize.top = newSize.bottom - h;
					EmuLayout.reviseSize(newSize, mItemIndex, 1 | 8, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
				default:
					newSize.left = newSize.right - w;
					newSize.top = newSize.bottom - h;
					EmuLayout.reviseSize(newSize, mItemIndex, 2 | 8, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
			}

			EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), newSize);
			Rect rect = getRect();
			rect.left = newSize.left;
			rect.right = newSize.right;
			rect.top = newSize.top;
			rect.bottom = newSize.bottom;


			if (mSelected)
				mHandleRect = getHandleRect(mHandleCorner);
		}

		/**
		 * Toggling selection always ends any drag. That also clamps the rect and refreshes the
		 * AB/YB boxes.
		 */
		private void setSelected(boolean selected) {
			mSelected = selected;

			if (mResizable)
				updateHandleRect();

			setDragMode(DRAG_MODE_NONE);
		}

		private void setDragMode(int dragMode) {
			mDragMode = dragMode;

			// MOVE and RESIZE only capture the start rect. NONE finalises the drag by clamping the
			// current rect into the layout bounds.
			switch (mDragMode) {
				case DRAG_MODE_MOVE:
				case DRAG_MODE_RESIZE:
					mDragStartRect = new Rect(getRect());
					break;
				case DRAG_MODE_NONE:
					Rect rect = getRect();
					EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rect);
					updateAB();
					mDragStartRect = null;
					break;
				default:
					break;
			}
		}

		private void updateHandleRect() {
			if (mSelected) {
				mHandleCorner = getHandleCorner();
				mHandleRect = getHandleRect(mHandleCorner);
			} else {
				mHandleCorner = 0;
				mHandleRect = null;
			}
		}

		/**
		 * Puts the handle on the side with more free space. For example, with parent width 1000
		 * and a rect from 700 to 800, 700 > 200, so the handle goes on the left (1).
		 */
		private int getHandleCorner() {
			Rect rect = getRect();

			// corner bits: 1 = left, 2 = right, 4 = top, 8 = bottom
			int mask = (rect.left > (mParent.getWidth() - rect.right)) ? 1 : 2;
			mask |= (rect.top > (mParent.getHeight() - rect.bottom)) ? 4 : 8;

			return mask;
		}

		private Rect getHandleRect(int corner) {
			Rect rect = getRect();
			// The handle is a square of 40 × density pixels placed just outside the chosen corner,
			// for example 80 px at density 2.
			int handleSize = (int) (HANDLE_SIZE * mLayout.getDensity());
			switch(corner) {
				default: // left | top
					return new Rect(rect.left - handleSize, rect.top - handleSize, rect.left, rect.top);
				case 2 | 4:
					return new Rect(rect.right, rect.top - handleSize, rect.right + handleSize, rect.top);
				case 1 | 8:
					return new Rect(rect.left - handleSize, rect.bottom, rect.left, rect.bottom + handleSize);
				case 2 | 8:
					return new Rect(rect.right, rect.bottom, rect.right + handleSize, rect.bottom + handleSize);
			}
		}

		/**
		 * Shifts the whole start rect by the snapped delta and clamps it. The AB/YB boxes then
		 * follow if this item affects them.
		 */
		private void move(int x, int y) {
			Rect rect = getRect();
			Rect newSize = new Rect(mDragStartRect.left + x, mDragStartRect.top + y, mDragStartRect.right + x, mDragStartRect.bottom + y);
			EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), newSize);
			rect.left = newSize.left;
			rect.right = newSize.right;
			rect.top = newSize.top;
			rect.bottom = newSize.bottom;

			updateAB();
		}

		/**
		 * Uses only the horizontal delta and applies it to both axes, so the item keeps its aspect
		 * ratio. For example, at corner 2|8, x = 40 grows right and bottom by 40, while at corner
		 * 1|4, x = -40 grows left and top by 40.
		 */
		private void resize(int x, int y) {
			Rect rect = getRect();

			Rect newSize = new Rect(mDragStartRect);

			switch (mHandleCorner) {
				default: // left | top
					newSize.left += x;
					newSize.top += x ;
					EmuLayout.reviseSize(newSize, mItemIndex, 2 | 8, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
				case 2 | 4:
					newSize.right += x;
					newSize.top -= x ;
					EmuLayout.reviseSize(newSize, mItemIndex, 1 | 8, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
				case 1 | 8:
					newSize.left += x;
					newSize.bottom -= x ;
					EmuLayout.reviseSize(newSize, mItemIndex, 2 | 4, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
				case 2 | 8:
					newSize.right += x;
					newSize.bottom += x ;
					EmuLayout.reviseSize(newSize, mItemIndex, 1 | 4, mLayout.getLayoutUnit(), mLayout.getDensity());
					break;
			}
			EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), newSize);
			rect.left = newSize.left;
			rect.right = newSize.right;
			rect.top = newSize.top;
			rect.bottom = newSize.bottom;

			mHandleRect = getHandleRect(mHandleCorner);
		}

		/**
		 * The AB box is recomputed from the A (1) and B (2) items, and the YB box from Y (14) and
		 * B (2), each only when that box is enabled.
		 */
		private void updateAB() {
			// A = 1, B = 2
			if (mLayout.isABEnabled() && ((mItemIndex == 1) || (mItemIndex == 2)))
				mLayout.updateAB();

			// Y = 14, B = 2
			if (mLayout.isYBEnabled() && ((mItemIndex == 14) || (mItemIndex == 2)))
				mLayout.updateYB();
		}
	}


	private void showFrameSizeDialog() {
		String[] items = getResources().getStringArray(R.array.pref_array_title_graphics_frame_size);
		String[] values = getResources().getStringArray(R.array.pref_array_value_graphics_frame_size);
		// The value strings are parsed to floats and compared exactly with the current scale. With
		// no match the first entry is preselected, and if several match the last one wins.
		final float[] frameScales = new float[values.length];

		int selectedItem = 0;
		for (int i = 0; i < frameScales.length; i++) {
			frameScales[i] = Float.parseFloat(values[i]);
			if(frameScales[i] == mLayout.getFrameScale())
				selectedItem = i;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pref_title_graphics_frame_size);
		builder.setNegativeButton(R.string.button_cancel, null);

		final int currentItem = selectedItem;
		builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the entry that is already selected closes the dialog without touching
				// the layout.
				if (currentItem != which) {
					mLayout.setFrameScale(frameScales[which]);
					mView.invalidate();
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void onReset() {
		showResetDialog();
	}

	/**
	 * The only path that writes the layout. Cancel finishes without saving.
	 */
	private void onSave() {
		mView.saveLayout();
		finish();
	}


	/**
	 * Targets the menu button directly, since its own long press opens the popup menu rather than
	 * the size menu.
	 */
	private void onMenuItemSize() {
		mView.mLongClickItem = mView.mMenuItem;
		openContextMenu(mView);
	}

	/**
	 * Toggling in either direction deselects the game frame so a stale selection or handle does
	 * not stay on it.
	 */
	private void onFixedScreen() {
		mFixedScreen = !mFixedScreen;
		// deselect the game frame
		if((mView.mSelectedItem != null) && (mView.mSelectedItem.mItemIndex == 9))
			mView.setSelectedItem(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Without a target item the menu keeps whatever the superclass added.
		if(mView.mLongClickItem == null)
			return;

		menu.clear();
		getMenuInflater().inflate(R.menu.editlayout_button, menu);
		menu.setHeaderTitle(R.string.menu_editlayout_button_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(mView.mLongClickItem == null)
			return true;

		int id = item.getItemId();
		// 0 = smallest ... 4 = largest
		int size = 2;
		if (id == R.id.menu_editlayout_button_largest) {
			size = 4;
		} else if (id == R.id.menu_editlayout_button_large) {
			size = 3;
		} else if (id == R.id.menu_editlayout_button_small) {
			size = 1;
		} else if (id == R.id.menu_editlayout_button_smallest) {
			size = 0;
		}

		mView.mLongClickItem.setSize(size);
		// Cleared so a later context menu opened without a long press has no item to act on.
		mView.mLongClickItem = null;
		mView.invalidate();
		return true;
	}

}
