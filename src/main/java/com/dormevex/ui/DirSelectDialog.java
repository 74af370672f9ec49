/*
 * Shows an AlertDialog in which the user walks the directory tree from a given path and reports
 * the chosen directory path to a listener. show wraps a view from initDirList, whose DirAdapter
 * holds the current directory and lists its subdirectory names. Each tap moves into a child or up
 * to the parent and relists. OK reports the adapter's current path, the neutral button reports the
 * default ROM directory, and cancel reports nothing. Listing errors are swallowed, so an
 * unreadable directory shows only the ".." entry, if it has a parent.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.EnvironmentMan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DirSelectDialog {
	public interface OnSelectDirListener {
		public void onSelectDir(String path);
	}

	private Context				mContext = null;
	/**
	 * Set by show and read by the button callbacks; each call to show replaces it.
	 */
	private OnSelectDirListener	mListener = null;
	private LayoutInflater		mInflater = null;
	/**
	 * Recreated by initDirList on every show; the OK button reads its current path.
	 */
	private DirAdapter			mAdapter = null;

	public DirSelectDialog(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * titleId labels the path line above the list; initDir is the starting directory and is not
	 * checked for existence here.
	 */
	public void show(int titleId, String initDir, OnSelectDirListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		mListener = listener;
		dialog.setView(initDirList(titleId, initDir));
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the directory the user navigated to, which can differ from the one
				// passed to show.
				mListener.onSelectDir(mAdapter.mCurrentPath.getPath());
			}
		});
		dialog.setNeutralButton(R.string.button_default, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String defPath = EnvironmentMan.getDefaultRomDir();
				// Reports the default ROM directory regardless of where the user browsed.
				mListener.onSelectDir(defPath);
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	// private
	private View initDirList(int titleId, String initDir) {
		View fileView = mInflater.inflate(R.layout.dialog_dir_select, null);
		TextView textPath = (TextView)fileView.findViewById(R.id.dir_select_dialog_path);
		ListView listDir = (ListView)fileView.findViewById(R.id.dir_select_dialog_list);
		mAdapter = new DirAdapter(mContext, titleId, initDir, listDir, textPath);
		listDir.setAdapter(mAdapter);
		listDir.setOnItemClickListener(mAdapter);
		// Fills the list and the path label before the dialog is displayed.
		mAdapter.searchDir();
		return fileView;
	}

	// DirAdapter
	private class DirAdapter extends BaseAdapter implements OnItemClickListener {
		/**
		 * Added first whenever the current directory has a parent; tapping it moves up one level.
		 */
		final static String PARENT_DIR_NAME = "..";

		ArrayList<String>	mFileArray = new ArrayList<String>();
		LayoutInflater		mInflater;
		FileNameComparator	mComparator = new FileNameComparator();
		int					mTitleId;
		/**
		 * Replaced on each navigation tap; it is always the directory whose children are listed.
		 */
		File				mCurrentPath;
		ListView			mListView;
		TextView			mTextView;

		private DirAdapter(Context context, int titleId, String initDir,
								ListView listView, TextView textView) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTitleId = titleId;
			mCurrentPath = new File(initDir);
			mListView = listView;
			mTextView = textView;
		}

		public int getCount() {
			return mFileArray.size();
		}

		public Object getItem(int position) {
			return mFileArray.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.dialog_dir_select_item, null);
			} else {
				view = convertView;
			}

			String fileName = mFileArray.get(position);
			TextView textFile = (TextView)view.findViewById(R.id.dir_select_dialog_item_name);
			textFile.setText(fileName);
			ImageView imageFile = (ImageView)view.findViewById(R.id.dir_select_dialog_item_image);
			// The ".." entry gets an up-arrow icon and every other entry a folder icon.
			if (fileName.equals(PARENT_DIR_NAME)) {
				imageFile.setImageResource(R.drawable.dir_select_dialog_arrow_upward);
			} else {
				imageFile.setImageResource(R.drawable.dir_select_dialog_folder);
			}
			return view;
		}

		// search directory
		private void searchDir() {
			mFileArray.clear();

			// A root directory has no parent, so it gets no ".." entry.
			if (mCurrentPath.getParentFile() != null) {
				mFileArray.add(PARENT_DIR_NAME);
			}
			try {
				File[] files = FileEx.listFiles(mContext, mCurrentPath);
				if (files == null) {
					// A null listing jumps to the catch, leaving at most the ".." entry in the
					// list.
					throw new Exception();
				}
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					// Only directories are listed; plain files are skipped.
					if (files[i].isDirectory()) {
						mFileArray.add(fileName);
					}
				}
				// The sort includes "..", which stays on top only because '.' orders before
				// letters and digits; a folder named "-saves" would be listed above it.
				Collections.sort(mFileArray, mComparator);

			} catch (Exception e) {
				// ignore
			}
			// mAdapter is the outer field, which already refers to this adapter because
			// initDirList assigns it before calling searchDir.
			mAdapter.notifyDataSetChanged();

			// Produces a label such as "<title text>: /storage/emulated/0/roms".
			mTextView.setText(mContext.getText(mTitleId) + ": " + mCurrentPath.getPath());

			// Scrolls back to the top after each directory change.
			mListView.setSelection(0);
		}

		// AdapterView.OnItemClickListener
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			String fileName = (String)getItem(position);
			if (fileName.equals(PARENT_DIR_NAME)) {
				File parent = mCurrentPath.getParentFile();
				if (parent != null) {
					mCurrentPath = parent;
					searchDir();
				}
			} else {
				// Joins with the platform separator, for example "/sdcard" + "/" + "roms" gives
				// "/sdcard/roms".
				mCurrentPath = new File(mCurrentPath.getPath() + File.separator + fileName);
				searchDir();
			}
		}
	}

	// FileNameComparator
	private class FileNameComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			// Case-insensitive, so "apps" sorts before "Games", whereas a plain comparison would
			// put uppercase names first.
			return lhs.compareToIgnoreCase(rhs);
		}
	}
}
