/*
 * Persists ROM paths in SharedPreferences: one file per ROM type whose keys are raw paths and
 * whose values are the type number as text, a favorites file with the same layout, and a history
 * file whose values are "type,millis". Scanned lists are replaced wholesale through clearRomList
 * and saveRomList, while deletePath and replacePath keep the three kinds of file in step for a
 * single path. Favorites without a stored type are resolved against the per-type files when
 * loaded, and history is capped at MAX_HISTORY entries by evicting the oldest timestamp. The tree
 * document ids of all stored paths are gathered so that URI grants can be cleaned up.
 */
package com.dormevex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RomListPreferences {

	private static final String PREFS_ROM_TYPE_NES = "romlist_nes";
	private static final String PREFS_ROM_TYPE_SFC = "romlist_sfc";
	private static final String PREFS_ROM_TYPE_GBC = "romlist_gbc";
	private static final String PREFS_ROM_TYPE_GBA = "romlist_gba";
	private static final String PREFS_FAVORITES = "romlist_favorites";
	private static final String PREFS_HISTORY = "romlist_history";

	/**
	 * Upper bound on history entries. Once this many are stored, addToHistory evicts one before
	 * adding a new path.
	 */
	private static final int MAX_HISTORY = 16;

	/**
	 * True only when the preference file of each supported type has no keys. Types that are not
	 * supported are not checked.
	 */
	public static boolean isRomListEmpty(Context context) {
		for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if (EmuEngine.isSupportedRomType(EmuEngine.ROM_TYPES[i])) {
				SharedPreferences preference = getPreferences(context,
						EmuEngine.ROM_TYPES[i] & 0xf);
				Map<String, ?> m = preference.getAll();
				if (!m.isEmpty())
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when the type, masked with 0xf, has no preference file. Stored values are
	 * ignored, and each path is paired with romType as passed, unmasked.
	 */
	public static Map<FileEx, Integer> loadRomList(Context context, int romType) {
		Map<FileEx, Integer> romMap = new HashMap<FileEx, Integer>();
		SharedPreferences preference;
		preference = getPreferences(context, romType & 0xf);
		if (preference == null)
			return null;
		Map<String, ?> m = preference.getAll();

		Iterator<? extends Map.Entry<String, ?>> it = m.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ?> entry = it.next();
			String key = entry.getKey();
			romMap.put(FileEx.fromPath(context, key), romType);
		}
		return romMap;
	}

	/**
	 * A stored value that is empty or "0" means the favorite has no type. The type is then looked
	 * up in the per-type lists and written back when found, and the favorite is dropped when no
	 * list holds the path.
	 */
	public static Map<FileEx, Integer> loadFavoritesList(Context context) {
		Map<FileEx, Integer> romMap = new HashMap<FileEx, Integer>();
		SharedPreferences preference;
		preference = getFavoritesPreferences(context);
		Map<String, ?> m = preference.getAll();

		Iterator<? extends Map.Entry<String, ?>> it = m.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ?> entry = it.next();
			String key = entry.getKey();
			String value_saved = (String) entry.getValue();

			FileEx file = FileEx.fromPath(context, key);
			if (value_saved == null || value_saved.length() == 0) {
				value_saved = "0";
			}
			// Throws NumberFormatException for a stored value that is not a plain integer.
			int value = Integer.parseInt(value_saved);
			if (value == 0) {
				// No type stored; look it up in the ROM lists
				value = getRomType(context, file);
				if (value == 0) {
					preference.edit().remove(key).commit();
					continue;
				} else {
					preference.edit().putString(key, "" + value).commit();
				}
			}
			romMap.put(file, value);
		}
		return romMap;
	}

	/**
	 * Only the type before the comma is used, so "2,12345" yields type 2. A value without a comma
	 * is read whole as the type.
	 */
	public static Map<FileEx, Integer> loadHistoryList(Context context) {
		Map<FileEx, Integer> romMap = new HashMap<FileEx, Integer>();
		SharedPreferences preference;
		preference = getHistoryPreferences(context);
		Map<String, ?> m = preference.getAll();

		Iterator<? extends Map.Entry<String, ?>> it = m.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ?> entry = it.next();
			String key = entry.getKey();
			String value_saved = (String) entry.getValue();
			String value_str;
			int idx = value_saved.indexOf(",");
			if (idx == -1) {
				value_str = value_saved; // no timestamp stored
			} else {
				value_str = value_saved.substring(0, idx);
			}
			if (value_str == null || value_str.length() == 0) {
				value_str = "0";
			}
			int value = Integer.parseInt(value_str);
			romMap.put(FileEx.fromPath(context, key), value);
		}
		return romMap;
	}

	/**
	 * Adds to the existing entries without clearing them, which is why RomScanRunnable clears
	 * first. Each path's value is the type number as text.
	 */
	public static void saveRomList(Context context, int romType,
			ArrayList<FileEx> romlist) {
		SharedPreferences preference = getPreferences(context, romType);
		if (preference == null)
			return;

		SharedPreferences.Editor editor;

		editor = preference.edit();
		Iterator<FileEx> it = romlist.iterator();
		while (it.hasNext()) {
			FileEx file = it.next();
			editor.putString(file.getRawPath(), "" + romType);
		}
		editor.commit();
	}

	public static void clearRomList(Context context, int romType) {
		SharedPreferences preference = getPreferences(context, romType);
		if (preference == null)
			return;

		SharedPreferences.Editor editor;
		editor = preference.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Removes the path from the given type's list and also, whatever the type, from favorites and
	 * history.
	 */
	public static void deletePath(Context context, int romType, FileEx file) {
		SharedPreferences preference = getPreferences(context, romType);
		if (preference == null)
			return;
		SharedPreferences.Editor editor = preference.edit();

		editor.remove(file.getRawPath());
		editor.commit();

		removeFromFavorites(context, file);
		removeFromHistory(context, file);
	}

	public static void replacePath(Context context, int romType, FileEx srcFile,
			FileEx dstFile) {
		SharedPreferences preference = getPreferences(context, romType);
		if (preference == null)
			return;

		// Carries the stored value over to the new path, or "" if the old path had none. The new
		// path goes into favorites and history only where the old one was.
		String romTypeString = preference.getString(srcFile.getRawPath(), "");
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(dstFile.getRawPath(), romTypeString);
		editor.remove(srcFile.getRawPath());
		editor.commit();

		// The moved entry is re-added tagged with romType as passed. In history this also stamps
		// the current time, so the moved ROM counts as just played.
		if (isFavorites(context, srcFile)) {
			removeFromFavorites(context, srcFile);
			addToFavorites(context, dstFile, romType);
		}

		if (getHistoryPreferences(context).contains(srcFile.getRawPath())) {
			removeFromHistory(context, srcFile);
			addToHistory(context, dstFile, romType);
		}
	}

	/**
	 * Compares file names only, not paths. A ROM with the same name in another directory of that
	 * type's list therefore counts as existing.
	 */
	public static boolean isExistFile(Context context, int romType, String name) {
		boolean found = false;
		Map<FileEx, Integer> allRomList = loadRomList(context, romType);
		Iterator<FileEx> it = allRomList.keySet().iterator();
		for (; it.hasNext();) {
			FileEx f = it.next();
			if (f.getName().equals(name)) {
				found = true;
				break;
			}
		}

		if (found)
			return true;
		else
			return false;
	}

	/**
	 * Skips the write when a file with the same name is already listed, as isExistFile decides.
	 */
	public static void addFile(Context context, int romType, FileEx file) {
		if (isExistFile(context, romType, file.getName())) {
			return;
		}
		getPreferences(context, romType)
				.edit()
				.putString(file.getRawPath(),
						"" + romType).commit();
	}

	/**
	 * Expects an exact type constant. Any other value, including a combined mask, yields null.
	 */
	private static SharedPreferences getPreferences(Context context,
			int romType) {
		String name;
		switch (romType) {
		case EmuEngine.ROM_TYPE_NES:
			name = PREFS_ROM_TYPE_NES;
			break;
		case EmuEngine.ROM_TYPE_SFC:
			name = PREFS_ROM_TYPE_SFC;
			break;
		case EmuEngine.ROM_TYPE_GBC:
			name = PREFS_ROM_TYPE_GBC;
			break;
		case EmuEngine.ROM_TYPE_GBA:
			name = PREFS_ROM_TYPE_GBA;
			break;
		default:
			return null;
		}
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static SharedPreferences getFavoritesPreferences(Context context) {
		return context.getSharedPreferences(PREFS_FAVORITES,
				Context.MODE_PRIVATE);
	}

	public static void addToFavorites(Context context, FileEx file, int romType) {
		SharedPreferences preference = getFavoritesPreferences(context);
		preference.edit().putString(file.getRawPath(), "" + romType)
				.commit();
	}

	public static void removeFromFavorites(Context context, FileEx file) {
		SharedPreferences preference = getFavoritesPreferences(context);
		preference.edit().remove(file.getRawPath()).commit();
	}

	public static boolean isFavorites(Context context, FileEx file) {
		SharedPreferences preference = getFavoritesPreferences(context);
		return preference.contains(file.getRawPath());
	}

	/**
	 * Checks the four per-type lists in array order and returns the first type whose list holds
	 * the raw path, or 0 when none does.
	 */
	private static int getRomType(Context context, FileEx file) {
		int[] romTypes = { 1, 2, 4, 8 };
		for (int i = 0; i < romTypes.length; i++) {
			if (getPreferences(context, romTypes[i]).contains(
					file.getRawPath()))
				return romTypes[i];
		}
		return 0;
	}

	private static SharedPreferences getHistoryPreferences(Context context) {
		return context.getSharedPreferences(PREFS_HISTORY, Context.MODE_PRIVATE);
	}

	/**
	 * A path already in history only has its value rewritten with a fresh timestamp. For a new
	 * path, when MAX_HISTORY entries already exist, the entry with the smallest timestamp is
	 * evicted first. With 16 stored, adding a 17th removes the oldest and leaves 16.
	 */
	public static void addToHistory(Context context, FileEx file, int romType) {
		String path = file.getRawPath();
		SharedPreferences preference = getHistoryPreferences(context);
		if (!preference.contains(path)) {
			Map<String, ?> m = preference.getAll();
			Iterator<? extends Map.Entry<String, ?>> it = m.entrySet().iterator();

			if (m.size() >= MAX_HISTORY) {
				// drop the oldest entry
				Long minDate = Long.MAX_VALUE;
				String obsolatePath = null;
				while (it.hasNext()) {
					Entry<String, ?> entry = it.next();
					String value_saved = (String) entry.getValue();
					// The timestamp is the text after the first comma. A value with no comma is
					// parsed whole, because indexOf returns -1 and the substring then starts at 0.
					Long value_t = Long.parseLong(value_saved.substring(
							value_saved.indexOf(",") + 1,
							value_saved.length()));
					
					if (value_t < minDate) {
						minDate = value_t;
						obsolatePath = entry.getKey();
					}
				}
				if (obsolatePath != null) {
					preference.edit().remove(obsolatePath).commit();
				}
			}
		}
		preference.edit()
				.putString(path, romType + "," + System.currentTimeMillis())
				.commit();
	}

	public static void removeFromHistory(Context context, FileEx file) {
		SharedPreferences preference = getHistoryPreferences(context);
		preference.edit().remove(file.getRawPath()).commit();
	}

	/**
	 * Returns null on legacy external storage. Otherwise it returns the distinct non-null tree
	 * document ids of every path in the supported per-type lists, favorites and history, in the
	 * order first seen.
	 */
	private static ArrayList<String> createUsingTreeIdList(Context context) {
		if (DirGrantMan.isExternalStorageLegacy())
			return null;

		ArrayList<String> treeIds = new ArrayList<String>();
		for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if (!EmuEngine.isSupportedRomType(EmuEngine.ROM_TYPES[i]))
				continue;
			Map<FileEx, Integer> romMap = RomListPreferences
					.loadRomList(context, EmuEngine.ROM_TYPES[i]);
			Iterator<FileEx> it = romMap.keySet().iterator();
			while (it.hasNext()) {
				FileEx file = it.next();
				String treeId = FileEx.getTreeDocumentId(file);
				if (treeId == null)
					continue;
				if (treeIds.contains(treeId))
					continue;
				treeIds.add(treeId);
			}
		}

		Map<FileEx, Integer> map = RomListPreferences
				.loadFavoritesList(context);
		Iterator<FileEx> it = map.keySet().iterator();
		while (it.hasNext()) {
			FileEx file = it.next();
			String treeId = FileEx.getTreeDocumentId(file);
			if (treeId == null)
				continue;
			if (treeIds.contains(treeId))
				continue;
			treeIds.add(treeId);
		}

		map = RomListPreferences.loadHistoryList(context);
		it = map.keySet().iterator();
		while (it.hasNext()) {
			FileEx file = it.next();
			String treeId = FileEx.getTreeDocumentId(file);
			if (treeId == null)
				continue;
			if (treeIds.contains(treeId))
				continue;
			treeIds.add(treeId);
		}

		return treeIds;
	}

	/**
	 * Does nothing on legacy external storage. Otherwise the deleted file's tree id is added to
	 * the ids of stored paths, and the list is handed to DirGrantMan.cleanupUriPermission.
	 */
	public static void cleanupUriPermission(Context context, FileEx deletedFile) {
		if (DirGrantMan.isExternalStorageLegacy())
			return;

		ArrayList<String> treeIds = createUsingTreeIdList(context);
		if (treeIds != null) {
			String treeId = FileEx.getTreeDocumentId(deletedFile);
			if (treeId != null) {
				if (!treeIds.contains(treeId))
					treeIds.add(treeId);
			}
			DirGrantMan.cleanupUriPermission(context, treeIds);
		}
	}

	/**
	 * Sorts by file name ignoring case, which lets deleteDuplicateFiles find files with the same
	 * name next to each other.
	 */
	private static class FileNameComparator implements Comparator<FileEx> {

		@Override
		public int compare(FileEx lhs, FileEx rhs) {
			// Names equal but for case are ordered exactly, so identical names stay adjacent.
			int result = lhs.getName().compareToIgnoreCase(rhs.getName());
			return (result != 0) ? result : lhs.getName().compareTo(rhs.getName());
		}
	}

	// Removes list entries with the same name and size as an earlier entry
	public static void deleteDuplicateFiles(ArrayList<FileEx> fileList) {
		// After sorting, each file removes only the entries directly after it whose name matches
		// exactly and whose length is equal. The inner scan stops at the first entry that differs,
		// so a(10), a(10), a(20), b becomes a(10), a(20), b.
		Collections.sort(fileList, new FileNameComparator());
		for (int i = 0; i < fileList.size(); ) {
			FileEx file1 = fileList.get(i);
			i++;
			for (int j = i; j < fileList.size(); ) {
				try {
					FileEx file2 = fileList.get(j);
					if (file1.getName().equals(file2.getName())) {
						if (file1.length() == file2.length()) {
							fileList.remove(j);
							continue;
						}
					}
				} catch (Exception e) {
					// An entry whose name or length cannot be read is stepped over, and the scan
					// goes on.
					j++;
					continue;
				}
				break;
			}
		}
	}
}
