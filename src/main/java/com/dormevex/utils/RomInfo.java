/*
 * Keeps the ROM list shown to the user. Item holds one ROM's display data, filled in two stages:
 * name and directory data at construction, then file size and last-played time from the auto-save
 * state only when fillSubInfo runs. RomInfo holds all loaded items plus a search-filtered subset,
 * and mCurrentItems points at whichever of the two is on view, so getItem, findItem, sorting and
 * indexing all act on it. sortItems picks a BaseIndexer subclass that both orders the current list
 * and answers SectionIndexer queries for fast scrolling. setSearchWord and buildSectionIndex need
 * sortItems to have set that indexer first.
 */
package com.dormevex.utils;

import android.content.Context;
import android.widget.SectionIndexer;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class RomInfo {
	public static final int SORT_TYPE_NAME = 0;
	public static final int SORT_TYPE_DIR = 1;
	public static final int SORT_TYPE_SIZE = 2;
	public static final int SORT_TYPE_LASTPLAYED = 3;

	/**
	 * One ROM entry. size stays -1, lastPlayed 0 and lastPlayedDay -1 until fillSubInfo has read
	 * them, and subInfoFilled records whether it has.
	 */
	public static class Item {
		public int romType;
		public FileEx file;
		public String name;
		public String nameExt;
		public String letter;
		public String dir;
		public long size;
		public long lastPlayed;
		public int lastPlayedDay;
		boolean subInfoFilled;

		/**
		 * Only the basic info is read here. Callers that need size or last-played must call
		 * fillSubInfo or update afterwards, as createRomInfoItem does.
		 */
		private Item(Context context, int type, FileEx file) {
			this.size = -1;
			this.lastPlayed = 0;
			this.lastPlayedDay = -1;
			this.subInfoFilled = false;
			this.romType = type;
			this.file = file;
			this.fillBasicInfo(context);
		}

		public void update(Context context, FileEx file) {
			this.file = file;
			this.update(context);
		}

		/**
		 * Clearing the flag first forces fillSubInfo to re-read size and save-state time instead
		 * of returning early.
		 */
		public void update(Context context) {
			this.subInfoFilled = false;
			this.fillBasicInfo(context);
			this.fillSubInfo(context);
		}

		public boolean isSubInfoFilled() {
			return this.subInfoFilled;
		}

		/**
		 * The display name must be non-empty, since its first character, upper-cased, becomes the
		 * section letter. A type of 0 is replaced by the type the engine detects from the file.
		 */
		public void fillBasicInfo(Context context) {
			this.name = file.getDisplayName();
			this.letter = this.name.substring(0, 1).toUpperCase();
			this.nameExt = file.getName();
			this.dir = file.getParentDir();
			if (romType == 0) {
				this.romType = EmuEngine.getROMType(context, file);
			}
		}

		/**
		 * Runs once per fill. When no auto-save state file is returned, lastPlayed and
		 * lastPlayedDay keep their earlier values. A save file with modification time 0 counts as
		 * never played.
		 */
		public void fillSubInfo(Context context) {
			if (subInfoFilled)
				return;

			this.size = file.length();

			FileEx saveFile = FileNameMan.getAutoSaveStateFile(context, file,
					romType);
			if (saveFile != null) {
				this.lastPlayed = saveFile.lastModified();
				if (this.lastPlayed == 0)
					this.lastPlayedDay = -1;
				else
					this.lastPlayedDay = getElapsedDayCount(this.lastPlayed);
			}
			subInfoFilled = true;
		}

		/**
		 * Counts calendar days, not 24-hour spans, by comparing the local midnight of today with
		 * that of the given time. A ROM played yesterday at 23:50 and checked today at 00:10 gives
		 * 1, not 0. A time later than today gives a negative count.
		 */
		private int getElapsedDayCount(long time) {
			// current time
			Calendar now = Calendar.getInstance();
			Calendar nowMidnight = Calendar.getInstance();
			nowMidnight.clear();
			nowMidnight.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
					now.get(Calendar.DATE), 0, 0, 0);

			// Reuses now for the given time, which is safe because nowMidnight has already taken
			// today's date from it.
			now.setTimeInMillis(time); // from lastModified

			Calendar lastModifiedMidnight = Calendar.getInstance();
			lastModifiedMidnight.clear();
			lastModifiedMidnight.set(now.get(Calendar.YEAR),
					now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);

			long elapsedTime = nowMidnight.getTimeInMillis()
					- lastModifiedMidnight.getTimeInMillis();
			// 24 * 60 * 60 * 1000 is 86,400,000 ms. A daylight-saving change between the two
			// midnights makes the gap an hour off whole days, so the division rounds.
			int day = (int) Math.round(elapsedTime / (24 * 60 * 60 * 1000.0));

			return day;
		}
	}

	/**
	 * Returns null for a null path or for a file the engine gives type 0. Otherwise it builds an
	 * item with both basic and sub info filled.
	 */
	public static Item createRomInfoItem(Context context, String pathName) {
		if (pathName == null)
			return null;

		FileEx file = FileEx.fromPath(context, pathName);
		int romType = EmuEngine.getROMType(context, file);
		if (romType == 0)
			return null;

		Item item = new Item(context, romType, file);
		item.update(context);
		return item;
	}

	/**
	 * Set by sortItems and null until the first sort.
	 */
	private BaseIndexer mIndexer;
	private ArrayList<Item> mSearchedItems;
	private ArrayList<Item> mAllItems;
	/**
	 * Always refers to either mAllItems or mSearchedItems, never a copy, so changes to those lists
	 * show up in the current view.
	 */
	private ArrayList<Item> mCurrentItems;

	public int getItemCount() {
		return mCurrentItems.size();
	}

	/**
	 * Any out-of-range position yields null rather than an exception.
	 */
	public Item getItem(int pos) {
		try {
			return mCurrentItems.get(pos);
		} catch (Exception e) {
			return null;
		}
	}

	public BaseIndexer getIndexer() {
		return mIndexer;
	}

	public RomInfo() {
		mIndexer = null;
		mSearchedItems = new ArrayList<Item>();
		mAllItems = new ArrayList<Item>();
		mCurrentItems = mAllItems;
	}

	/**
	 * romTypes is a bit mask tested against each entry of EmuEngine.ROM_TYPES. Items are appended
	 * to whatever mAllItems already holds, so call clear first for a fresh list. The view is then
	 * reset to all items.
	 */
	public void createItemList(Context context, int romTypes) {
		for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if ((romTypes & EmuEngine.ROM_TYPES[i]) == 0)
				continue; // not requested
			addItemList(
					context,
					RomListPreferences.loadRomList(context,
							EmuEngine.ROM_TYPES[i]));
		}
		mCurrentItems = mAllItems;
	}

	/**
	 * Matching is a case-insensitive substring test on the display name. The filtered list keeps
	 * the order of mAllItems, and the section index is rebuilt for the new view, which requires an
	 * indexer.
	 */
	public void setSearchWord(String word) {
		if (word == null || word.length() == 0) {
			mSearchedItems.clear();
			mCurrentItems = mAllItems;
		} else {
			word = word.toLowerCase(Locale.ROOT);
			mSearchedItems.clear();
			for (Item item : mAllItems) {
				if (item.name.toLowerCase(Locale.ROOT).contains(word) == false)
					continue;
				mSearchedItems.add(item);
			}
			mCurrentItems = mSearchedItems;
		}
		buildSectionIndex();
	}

	public void createFavoritesList(Context context) {
		addItemList(context, RomListPreferences.loadFavoritesList(context));
	}

	public void createHistoryList(Context context) {
		addItemList(context, RomListPreferences.loadHistoryList(context));
	}

	/**
	 * Items added here get only basic info. Until fillSubInfo runs on an item, size sorting sees
	 * -1 and last-played sorting sees 0 for it.
	 */
	private void addItemList(Context context, Map<FileEx, Integer> romMap) {
		Iterator<Map.Entry<FileEx, Integer>> it = romMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<FileEx, Integer> entry = it.next();
			FileEx file = entry.getKey();
			int romType = entry.getValue();
			Item item = new Item(context, romType, file);
			mAllItems.add(item);
		}
	}

	/**
	 * Removing from both backing lists also removes the item from the current view, whichever list
	 * that is.
	 */
	public void removeItem(Item item) {
		mSearchedItems.remove(item);
		mAllItems.remove(item);
	}

	public int findItem(Item item) {
		return mCurrentItems.indexOf(item);
	}

	/**
	 * Compares raw paths against the current view only and returns -1 when the path is absent.
	 */
	public int findItem(String searchPathName) {
		for (int i = 0; i < mCurrentItems.size(); i++) {
			if (searchPathName.equals(mCurrentItems.get(i).file.getRawPath()))
				return i;
		}
		return -1;
	}

	/**
	 * Refreshes the matching item in place and returns it, or returns null when the path is not in
	 * the current view.
	 */
	public Item updateItemFromPath(Context context, String path) {
		for (int i = 0; i < mCurrentItems.size(); i++) {
			Item item = mCurrentItems.get(i);
			if (path.equals(item.file.getRawPath())) {
				item.update(context);
				return item;
			}
		}
		return null;
	}

	/**
	 * The indexer is kept, so its section index is stale until it is rebuilt.
	 */
	public void clear() {
		mAllItems.clear();
		mSearchedItems.clear();
	}

	/**
	 * Declared as an inner class so subclasses can reach getItem and getItemCount of the enclosing
	 * RomInfo. The base version treats all items as equal and reports no sections. Subclasses swap
	 * the operands when mReverse is set.
	 */
	public class BaseIndexer implements Comparator<RomInfo.Item>,
			SectionIndexer {
		protected boolean mReverse;

		BaseIndexer(boolean reverse) {
			mReverse = reverse;
		}

		@Override
		public int compare(Item lhs, Item rhs) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return new Object[] {};
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		public void buildSectionIndex() {
		}
	}

	/**
	 * Sections are the distinct first letters, in the order they first occur in the sorted current
	 * view, and each points at its first position. For Alpha, apple, Bravo the sections are A at 0
	 * and B at 2.
	 */
	private class NameIndexer extends BaseIndexer {

		private NameIndex[] mNameIndex;

		NameIndexer(boolean reverse) {
			super(reverse);
		}

		@Override
		public int compare(Item lhs, Item rhs) {
			String s1, s2;
			if (mReverse) {
				s1 = rhs.name;
				s2 = lhs.name;
			} else {
				s1 = lhs.name;
				s2 = rhs.name;
			}
			return s1.compareToIgnoreCase(s2);
		}

		@Override
		public Object[] getSections() {
			return mNameIndex;
		}

		/**
		 * An index outside the array, or an array not yet built, yields 0.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			try {
				return mNameIndex[sectionIndex].position;
			} catch (Exception e) {
				;
			}
			return 0;
		}

		/**
		 * Finds the section by a linear search for the item's letter and returns 0 when no section
		 * matches.
		 */
		@Override
		public int getSectionForPosition(int position) {
			Item item = getItem(position);
			String letter = item.letter;
			for (int i = 0; i < mNameIndex.length; i++) {
				if (letter.equals(mNameIndex[i].item.letter))
					return i;
			}
			return 0;
		}

		/**
		 * Checks every item against the sections found so far, so the cost grows with the number
		 * of items times the number of distinct letters.
		 */
		@Override
		public void buildSectionIndex() {
			ArrayList<NameIndex> indexList = new ArrayList<NameIndex>();
			for (int i = 0; i < getItemCount();) {
				boolean found = false;
				Item item = getItem(i);
				for (int j = 0; j < indexList.size(); j++) {
					if (item.letter.equals(indexList.get(j).item.letter)) {
						found = true;
						break; // indexList
					}
				} // for(indexList)
				if (!found)
					indexList.add(new NameIndex(item, i));
				i++;
			} // for(items)
			mNameIndex = new NameIndex[indexList.size()];
			indexList.toArray(mNameIndex);
		}

		/**
		 * toString returns the letter, which is what each section object reports to the
		 * fast-scroll display.
		 */
		private class NameIndex {
			Item item;
			int position;

			NameIndex(Item item, int position) {
				this.item = item;
				this.position = position;
			}

			@Override
			public String toString() {
				return item.letter;
			}
		}
	}

	/**
	 * Orders by parent directory using case-sensitive comparison and provides no sections.
	 */
	public class DirIndexer extends BaseIndexer {
		DirIndexer(boolean reverse) {
			super(reverse);
		}

		@Override
		public int compare(Item lhs, Item rhs) {
			String s1, s2;
			if (mReverse) {
				s1 = rhs.dir;
				s2 = lhs.dir;
			} else {
				s1 = lhs.dir;
				s2 = rhs.dir;
			}
			return s1.compareTo(s2);
		}
	}

	private class SizeIndexer extends BaseIndexer {
		SizeIndexer(boolean reverse) {
			super(reverse);
		}

		@Override
		public int compare(Item lhs, Item rhs) {
			Long size1 = lhs.size;
			Long size2 = rhs.size;
			if (mReverse)
				return size2.compareTo(size1);
			else
				return size1.compareTo(size2);
		}
	}

	private class LastPlayedIndexer extends BaseIndexer {
		LastPlayedIndexer(boolean reverse) {
			super(reverse);
		}

		/**
		 * Without reverse the larger timestamp comes first. The most recently played items
		 * therefore lead, and never-played items (0) trail.
		 */
		@Override
		public int compare(Item lhs, Item rhs) {
			Long last1 = lhs.lastPlayed;
			Long last2 = rhs.lastPlayed;
			if (mReverse)
				return last1.compareTo(last2);
			else
				return last2.compareTo(last1);
		}
	}

	/**
	 * Sorts the current view in place, so during a search only the filtered list is reordered. An
	 * unknown type keeps the previous indexer. The section index is rebuilt after the sort because
	 * it records positions.
	 */
	public synchronized void sortItems(int type, boolean reverse) {
		switch (type) {
		case SORT_TYPE_NAME:
			mIndexer = new NameIndexer(reverse);
			break;
		case SORT_TYPE_DIR:
			mIndexer = new DirIndexer(reverse);
			break;
		case SORT_TYPE_SIZE:
			mIndexer = new SizeIndexer(reverse);
			break;
		case SORT_TYPE_LASTPLAYED:
			mIndexer = new LastPlayedIndexer(reverse);
			break;
		default:
			break;
		}
		Collections.sort(mCurrentItems, mIndexer);
		mIndexer.buildSectionIndex();
	}

	/**
	 * Call this after the current view changes without a sort. It needs an indexer set by
	 * sortItems.
	 */
	public void buildSectionIndex() {
		mIndexer.buildSectionIndex();
	}

}
