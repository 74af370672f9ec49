/*
 * Shows the visible items of an Android Menu as a list in an AlertDialog. A tapped item goes to an
 * OnMenuItemClickListener before the dialog closes. The adapter copies the visible items once, at
 * construction, so later visibility changes in the Menu do not appear; each item's checked state
 * is read when its row is drawn. Subclasses can add header rows above the items through
 * addHeaderViews, and item clicks allow for them.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;

import java.util.ArrayList;

public class MenuDialog implements OnItemClickListener {
	private OnMenuItemClickListener		mMenuItemClickListener = null;
	/**
	 * Attached to the dialog only inside show, so it must be set before show is called.
	 */
	private OnDismissListener			mDismissListener = null;
	private LayoutInflater				mInflater = null;
	private Context						mContext;
	private AlertDialog					mDialog = null;
	/**
	 * Kept so onItemClick can subtract its header count.
	 */
	private ListView					mListView = null;
	private MenuAdapter					mAdapter = null;

	public MenuDialog(Context context, Menu menu) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new MenuAdapter(menu);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		mListView = new ListView(mContext);
		addHeaderViews(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		b.setView(mListView);
		b.setCancelable(true);
		// b.show() creates and displays the dialog in one step; the reference is kept so a tap can
		// dismiss it.
		AlertDialog dialog = b.show();
		mDialog = dialog;
		if (mDismissListener != null) {
			dialog.setOnDismissListener(mDismissListener);
		}
	}

	/**
	 * Views shown above the items; none here.
	 */
	protected void addHeaderViews(ListView listView) {
	}

	// OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mMenuItemClickListener != null) {
			// Subtracting the header count maps the list position to the adapter index.
			mMenuItemClickListener.onMenuItemClick(mAdapter.getItem(position - mListView.getHeaderViewsCount()));
		}
		// The dialog closes after every tap, whether or not a click listener is set.
		mDialog.dismiss();
	}

	// Adapter
	public class MenuAdapter extends BaseAdapter {
		/**
		 * Snapshot of the items that were visible when the adapter was built.
		 */
		ArrayList<MenuItem>	mMenuItems = new ArrayList<MenuItem>();

		public MenuAdapter(Menu menu) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				if (menuItem.isVisible()) {
					mMenuItems.add(menuItem);
				}
			}
		}

		public int getCount() {
			return mMenuItems.size();
		}

		public MenuItem getItem(int position) {
			return mMenuItems.get(position);
		}

		public long getItemId(int position) {
			// Returns the menu item's own id rather than the position.
			return mMenuItems.get(position).getItemId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MenuItem menuItem = mMenuItems.get(position);

			// Checkable items are drawn as a CheckedTextView showing their current checked state;
			// all other items as a plain TextView with the title.
			if (menuItem.isCheckable()) {
				CheckedTextView checkedTextView = (CheckedTextView)mInflater.inflate(R.layout.menu_dialog_item2, null);
				checkedTextView.setText(menuItem.getTitle());
				if (menuItem.isChecked()) {
					checkedTextView.setChecked(true);
				}
				view = checkedTextView;

			} else {
				TextView textView = (TextView)mInflater.inflate(R.layout.menu_dialog_item1, null);
				textView.setText(menuItem.getTitle());
				view = textView;
			}
			return view;
		}
	}
}
