/*
 * Walks the given root directories, collects files whose extension and detected type mark them as
 * ROMs into four per-type lists, and reports progress to the Handler. UPDATE_SEARCH_PATH is sent
 * with mSearchPath set before each directory, UPDATE_COUNT after each directory's files, and
 * SEARCH_ROM_FINISHED at the end. Setting mCancel stops the walk at its next check. Once the walk
 * is finished, the lists and counts can be read, and saveRomListPreferences writes them out.
 */
package com.dormevex.utils;

import android.content.Context;
import android.os.Handler;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.util.ArrayList;

public class RomScanRunnable implements Runnable {

	public static final int HANDLER_ID_SEARCH_ROM_FINISHED = 0x01;
	public static final int HANDLER_ID_UPDATE_SEARCH_PATH = 0x02;
	public static final int HANDLER_ID_UPDATE_COUNT = 0x03;

	/**
	 * Roots are level 1, so the walk reaches files at most 15 directories below a root.
	 */
	private static final int PATH_LEVEL_LIMIT = 16;

	private Context mContext;
	private Handler mHandler;

	public boolean mCancel;
	public String mSearchPath;

	private FileEx[] mRomRootDirs;

	private ArrayList<FileEx> mRomFileListNES;
	private ArrayList<FileEx> mRomFileListSFC;
	private ArrayList<FileEx> mRomFileListGBC;
	private ArrayList<FileEx> mRomFileListGBA;

	public RomScanRunnable(Context context, FileEx[] dirs, Handler handler) {
		mCancel = false;
		mSearchPath = "";
		mContext = null;
		mRomRootDirs = null;
		mHandler = null;

		mRomFileListNES = new ArrayList<FileEx>();
		mRomFileListSFC = new ArrayList<FileEx>();
		mRomFileListGBC = new ArrayList<FileEx>();
		mRomFileListGBA = new ArrayList<FileEx>();

		mContext = context;
		mRomRootDirs = dirs;
		mHandler = handler;
	}

	@Override
	public void run() {
		int i;
		for (i = 0; i < mRomRootDirs.length; i++) {
			try {
				if (mRomRootDirs[i].exists()
						&& mRomRootDirs[i].isDirectory()) {
					// A cancel seen here sends the finish message without removing duplicates. A
					// cancel during the last root instead falls through to the deduplication
					// below.
					if (mCancel) {
						mHandler.sendEmptyMessage(HANDLER_ID_SEARCH_ROM_FINISHED);
						return;
					}
					searchRomFiles(mRomRootDirs[i], 1);
				}
			} catch (Exception e) {
				continue;
			}
		}
		deleteDuplicateFiles();
		mHandler.sendEmptyMessage(HANDLER_ID_SEARCH_ROM_FINISHED);
	}

	private void deleteDuplicateFiles() {
		RomListPreferences.deleteDuplicateFiles(mRomFileListNES);
		RomListPreferences.deleteDuplicateFiles(mRomFileListSFC);
		RomListPreferences.deleteDuplicateFiles(mRomFileListGBC);
		RomListPreferences.deleteDuplicateFiles(mRomFileListGBA);
	}

	/**
	 * Checks the depth limit, system directories and the cancel flag before listing.
	 * Subdirectories are visited depth first, after all files of the directory, and any exception
	 * silently ends the walk of that directory.
	 */
	void searchRomFiles(FileEx dir, int level) {
		int i;
		FileEx[] files = null;
		if (level > PATH_LEVEL_LIMIT)
			return;

		if (dir.isSystem())
			return;

		if (mCancel)
			return;

		try {
			mSearchPath = dir.getName();
			mHandler.sendEmptyMessage(HANDLER_ID_UPDATE_SEARCH_PATH);

			ArrayList<FileEx> children = new ArrayList<FileEx>();

			files = dir.listFiles();
			if (files != null) {
				for (i = 0; i < files.length; i++) {
					if (mCancel)
						return;
					if (files[i].isDirectory()) {
						children.add(files[i]);
					} else {
						if (FileNameMan.isRomExt(files[i]) == false)
							continue;

						int romType = EmuEngine.getROMType(mContext,
								files[i]);
						if (romType == 0)
							continue;

						// A file already present in its list is not added twice.
						ArrayList<FileEx> romFileList = getRomPathList(romType);
						if (romFileList != null) {
							if (romFileList
									.indexOf(files[i]) == -1) {
								romFileList.add(files[i]);
							}
						}
					} // if
				} // for
			}

			mHandler.sendEmptyMessage(HANDLER_ID_UPDATE_COUNT);

			for (i = 0; !children.isEmpty() && i < children.size()
					&& !mCancel; i++) {
				searchRomFiles(children.get(i), level + 1);
			} // for, sub dirs
		} catch (Exception e) {
		}
	}

	public ArrayList<FileEx> getRomPathList(int romType) {
		switch (romType) {
		case EmuEngine.ROM_TYPE_NES:
			return mRomFileListNES;
		case EmuEngine.ROM_TYPE_SFC:
			return mRomFileListSFC;
		case EmuEngine.ROM_TYPE_GBC:
			return mRomFileListGBC;
		case EmuEngine.ROM_TYPE_GBA:
			return mRomFileListGBA;
		}
		return null;
	}

	public int getTotalRomPathCount() {
		return mRomFileListNES.size() + mRomFileListSFC.size()
				+ mRomFileListGBC.size() + mRomFileListGBA.size();
	}

	/**
	 * Replaces, rather than merges, the stored list of each supported type with the scan result.
	 * Call it after the finish message.
	 */
	public void saveRomListPreferences(Context context) {
		int supportedRomType = EmuEngine.getSupportedRomType();
		for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if ((supportedRomType & EmuEngine.ROM_TYPES[i]) == 0)
				continue;
			RomListPreferences.clearRomList(context, EmuEngine.ROM_TYPES[i]);
			RomListPreferences.saveRomList(context, EmuEngine.ROM_TYPES[i],
					getRomPathList(EmuEngine.ROM_TYPES[i]));
		}
	}
}
