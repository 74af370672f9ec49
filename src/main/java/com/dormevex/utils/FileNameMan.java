/*
 * Works out where an emulator keeps each ROM's files (battery saves, RTC data, save states with
 * thumbnails, cheats and ROM folders) under one data directory, and moves battery saves to and
 * from a cache folder. In legacy storage mode the data directory is the external storage root plus
 * BASE_PATH; otherwise it is the path stored by DirGrantMan. Each file location is built from four
 * parts: the data directory, a console folder from EmuEngine.getTypeName, a subfolder chosen by
 * save type, and the ROM's display name plus an extension chosen by console and save type.
 * createSaveFile only names a location, and makeDirs is what creates the folder tree. String
 * helpers split names and extensions, and isRomExt checks ROM extensions against the console bits
 * in EmuEngine's spec flags.
 */
package com.dormevex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileNameMan
{
    /**
     * Only used in legacy storage mode, where it is appended to the external storage root to form
     * the data directory.
     */
    public static final String BASE_PATH = "Dormevex";

    /**
     * getDir appends these subfolder names to a console's folder; makeDirs also creates
     * DIR_NAME_ROM directly under the data directory as a shared ROM folder.
     */
    public static final String DIR_NAME_ROM = "game";
    public static final String DIR_NAME_SAVE = "save";
    public static final String DIR_NAME_AUTO_STATE = "autostate";
    public static final String DIR_NAME_STATE = "state";
    public static final String DIR_NAME_CHEAT = "cheat";

    /**
     * importSaveFile looks next to the ROM for the display name plus .srm for SFC, or plus .sav
     * for every other console.
     */
    public static final String IMPORT_SAVEFILE_EXT1 = ".srm";
    public static final String IMPORT_SAVEFILE_EXT2 = ".sav";

    /**
     * Thumbnail extensions: the auto one is fixed, while the slot one gets its number appended in
     * getExt, so slot 3 gives ".js3".
     */
    public static final String AUTO_STATE_BITMAP_EXT = ".jsa";
    public static final String STATE_BITMAP_EXT_PREFIX = ".js";

    /**
     * GBC and GBA share the GB pair, so both write ".jga" auto states and ".jg<n>" slot states; an
     * NES state in slot 2 ends in ".jn2".
     */
    public static final String NES_AUTO_STATE_EXT = ".jna";
    public static final String NES_STATE_EXT_PREFIX = ".jn";
    public static final String SFC_AUTO_STATE_EXT = ".jfa";
    public static final String SFC_STATE_EXT_PREFIX = ".jf";
    public static final String GB_AUTO_STATE_EXT = ".jga";
    public static final String GB_STATE_EXT_PREFIX = ".jg";

    /**
     * createSaveFileList lists slots 0 through STATE_MAX - 1, which is 0 to 9.
     */
    public static final int STATE_MAX = 10;

    /**
     * getDir uses these codes to pick a subfolder, and getExt uses them to pick an extension; each
     * bitmap type shares its state's folder, and RTC shares the save folder.
     */
    public static final int SAVE_TYPE_BASE = 0;
    public static final int SAVE_TYPE_AUTOSTATE = 1;
    public static final int SAVE_TYPE_AUTOSTATE_BITMAP = 2;
    public static final int SAVE_TYPE_STATE = 3;
    public static final int SAVE_TYPE_STATE_BITMAP = 4;
    public static final int SAVE_TYPE_SAVE = 5;
    public static final int SAVE_TYPE_RTC = 6;
    public static final int SAVE_TYPE_CHEAT = 7;
    public static final int SAVE_TYPE_ROM = 8;


    private static String getRootPath()
    {
        return Environment
                .getExternalStorageDirectory()
                .getPath();
    }

    /**
     * Returns null only if DirGrantMan returns null, and getDataDirUri turns that into a null Uri.
     */
    private static String getDataDirPath(Context con)
    {
        if (DirGrantMan.isExternalStorageLegacy())
        {
            return getRootPath() + "/" + BASE_PATH;
        }
        else
        {
            return DirGrantMan.loadDataDirPath(con);
        }
    }

    private static Uri getDataDirUri(Context con)
    {
        // A null path makes this return null, and createSaveFile and getEmbeddedRomDir then return
        // null as well.
        final String dirPath = getDataDirPath(con);
        if (dirPath == null)
        {
            return null;
        }
        return Uri.parse(dirPath);
    }


    private static String getRomBaseDirName(int type)
    {
        return EmuEngine.getTypeName(type);
    }


    /**
     * Returns a path relative to the data directory, such as "<type name>/state" for
     * SAVE_TYPE_STATE, or just the type name for SAVE_TYPE_BASE. It returns null when the console
     * has no type name or the save type is unknown.
     */
    private static String getDir(int type, int saveFileType)
    {
        String dirName = getRomBaseDirName(type);
        if (dirName == null)
        {
            return null;
        }

        String dir = dirName;

        switch (saveFileType)
        {
        case SAVE_TYPE_BASE:
            break;

        case SAVE_TYPE_AUTOSTATE:
        case SAVE_TYPE_AUTOSTATE_BITMAP:
            dir += "/" + DIR_NAME_AUTO_STATE;
            break;

        case SAVE_TYPE_STATE:
        case SAVE_TYPE_STATE_BITMAP:
            dir += "/" + DIR_NAME_STATE;
            break;

        case SAVE_TYPE_SAVE:
        case SAVE_TYPE_RTC:
            dir += "/" + DIR_NAME_SAVE;
            break;

        case SAVE_TYPE_CHEAT:
            dir += "/" + DIR_NAME_CHEAT;
            break;

        case SAVE_TYPE_ROM:
            dir += "/" + DIR_NAME_ROM;
            break;

        default:
            return null;
        }

        return dir;
    }


    // type: 1=FC, 2=SFC, 4=GB, 8=GBA
    private static String getExt(int type, int saveFileType, int generation)
    {
        // Only the two state types use the console, and only the state and state-bitmap types use
        // generation. For example, SFC with SAVE_TYPE_STATE and generation 4 gives ".jf4". ROM and
        // base types get no extension.
        switch (saveFileType)
        {
        case SAVE_TYPE_BASE:
        case SAVE_TYPE_ROM:
            return "";

        case SAVE_TYPE_AUTOSTATE:
            switch (type)
            {
            case EmuEngine.ROM_TYPE_NES:
                return NES_AUTO_STATE_EXT;
            case EmuEngine.ROM_TYPE_SFC:
                return SFC_AUTO_STATE_EXT;
            case EmuEngine.ROM_TYPE_GBC:
            case EmuEngine.ROM_TYPE_GBA:
                return GB_AUTO_STATE_EXT;
            }
            // A console outside the four listed falls through here to the final empty extension.
            break;

        case SAVE_TYPE_AUTOSTATE_BITMAP:
            return AUTO_STATE_BITMAP_EXT;

        case SAVE_TYPE_STATE:
            switch (type)
            {
            case EmuEngine.ROM_TYPE_NES:
                return NES_STATE_EXT_PREFIX + generation;
            case EmuEngine.ROM_TYPE_SFC:
                return SFC_STATE_EXT_PREFIX + generation;
            case EmuEngine.ROM_TYPE_GBC:
            case EmuEngine.ROM_TYPE_GBA:
                return GB_STATE_EXT_PREFIX + generation;
            }
            break;

        case SAVE_TYPE_STATE_BITMAP:
            return STATE_BITMAP_EXT_PREFIX + generation;

        case SAVE_TYPE_SAVE:
            return ".sav";

        case SAVE_TYPE_RTC:
            return ".rtc";

        case SAVE_TYPE_CHEAT:
            return ".cht";
        }
        return "";
    }


    /**
     * Builds one console's tree. It ensures the data directory exists, adds a .nomedia file so
     * Android's media scanner skips the folder, and creates the shared top-level game folder. It
     * then creates the console folder and its subfolders.
     */
    private static void makeDirs(Context con, int type)
    {
        FileEx baseDir = FileEx.fromUri(con, getDataDirUri(con));
        if (baseDir.exists() == false)
        {
            baseDir.createDirectory();
        }

        // A failure to create .nomedia is caught and ignored, so folder creation still goes on.
        try
        {
            FileEx nomediaFile = FileEx.fromUriWithChildPath(con, baseDir.getUri(), "/.nomedia");
            if (nomediaFile.exists() == false)
            {
                nomediaFile.createFile();
            }
        }
        catch (Exception e)
        {
            //createFileに失敗
        }

        FileEx romDir = FileEx.fromUriWithChildPath(con, baseDir.getUri(), DIR_NAME_ROM);
        if (romDir.exists() == false)
        {
            romDir.createDirectory();
        }

        // SAVE_TYPE_BASE comes first so the console folder exists before its subfolders. Bitmap
        // and RTC types are left out because they share folders already in this list.
        int[] saveFileTypes = new int[]{SAVE_TYPE_BASE, SAVE_TYPE_SAVE, SAVE_TYPE_STATE, SAVE_TYPE_CHEAT, SAVE_TYPE_AUTOSTATE, SAVE_TYPE_ROM};
        for (int saveFileType : saveFileTypes)
        {
            final String dirPath = getDir(type, saveFileType);
            FileEx dir = FileEx.fromUriWithChildPath(con, baseDir.getUri(), dirPath);

            if (dir.exists() == false)
            {
                dir.createDirectory();
            }
        }
    }


    /**
     * Each of the four console bits set in the full spec flags gets its own tree. The data
     * directory, .nomedia and game steps repeat for each console, but the exists checks make the
     * repeats do nothing.
     */
    public static void makeDirs(Context con)
    {
        // 対応ROM種別のフラグ
        int flags = EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL);
        if ((flags & EmuEngine.ROM_TYPE_NES) != 0)
        {
            makeDirs(con, EmuEngine.ROM_TYPE_NES);
        }

        if ((flags & EmuEngine.ROM_TYPE_SFC) != 0)
        {
            makeDirs(con, EmuEngine.ROM_TYPE_SFC);
        }

        if ((flags & EmuEngine.ROM_TYPE_GBC) != 0)
        {
            makeDirs(con, EmuEngine.ROM_TYPE_GBC);
        }

        if ((flags & EmuEngine.ROM_TYPE_GBA) != 0)
        {
            makeDirs(con, EmuEngine.ROM_TYPE_GBA);
        }
    }


    /**
     * Names a file but does not create it. For example, an NES ROM whose display name is "Game",
     * with SAVE_TYPE_STATE and generation 1, gives "<data dir>/<NES type name>/state/Game.jn1". It
     * returns null when there is no data directory or getDir gives null.
     */
    public static FileEx createSaveFile(Context con, FileEx romFile, int type, int saveFileType, int generation)
    {
        final Uri baseUri = getDataDirUri(con);
        if (baseUri == null)
        {
            return null;
        }

        String dir = getDir(type, saveFileType);
        if (dir == null)
        {
            return null;
        }

        String filePath = dir + "/" + romFile.getDisplayName();

        return FileEx.fromUriWithChildPath(con, baseUri, filePath + getExt(type, saveFileType, generation));
    }


    ////////所定の自動ステート
    public static FileEx getAutoSaveStateFile(Context con, FileEx romFile, int type)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_AUTOSTATE, 0);
    }


    public static FileEx getAutoSaveBitmapFile(Context con, FileEx romFile, int type)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_AUTOSTATE_BITMAP, 0);
    }


    /**
     * saveNumber becomes the generation that getExt appends to the state extension.
     */
    public static FileEx getSaveStateFile(Context con, FileEx romFile, int type, int saveNumber)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_STATE, saveNumber);
    }


    public static FileEx getSaveStateBitmapFile(Context con, FileEx romFile, int type, int number)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_STATE_BITMAP, number);
    }


    public static FileEx getSaveFilePath(Context con, FileEx romFile, int type)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_SAVE, 0);
    }


    public static FileEx getRtcFilePath(Context con, FileEx romFile, int type)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_RTC, 0);
    }


    public static FileEx getCheatFilePath(Context con, FileEx romFile, int type)
    {
        return createSaveFile(con, romFile, type, SAVE_TYPE_CHEAT, 0);
    }


    /**
     * Returns a plain path string rather than a FileEx, ending in "<type name>/save".
     */
    public static String getSaveDir(Context con, int type)
    {
        return getDataDirPath(con) + "/" + getDir(type, SAVE_TYPE_SAVE);
    }



    //////////////////////////////////
    public static String getTempSaveDir(Context con)
    {
        // getExternalCacheDir returns null when shared storage is unavailable, so the app's
        // internal cache is used instead.
        File tempDir = con.getExternalCacheDir();
        if (tempDir == null)
        {
            tempDir = con.getCacheDir();
        }
        return tempDir.getPath();
    }



    public static void copySaveFileToTempSaveDir(Context con, FileEx romFile, int type)
    {
        // The two arrays pair by index (save with temp .sav, RTC with temp .rtc), so both must
        // keep the same length and order.
        FileEx[] saveFilePathArray =
        {
            getSaveFilePath(con, romFile, type),
            getRtcFilePath(con, romFile, type),
        };

        FileEx[] tempSaveFilePathArray =
        {
            FileEx.fromPath(con, getTempSaveDir(con) + "/" + romFile.getDisplayName() + ".sav"),
            FileEx.fromPath(con, getTempSaveDir(con) + "/" + romFile.getDisplayName() + ".rtc"),
        };

        // Copies in the app-to-cache direction.
        for (int i = 0; i < saveFilePathArray.length; i++)
        {
            FileEx.copyFile(saveFilePathArray[i], tempSaveFilePathArray[i]);
        }
    }


    public static void copySaveFileFromTempSaveDir(Context con, FileEx romFile, int type)
    {
        FileEx[] saveFilePathArray =
        {
            getSaveFilePath(con, romFile, type),
            getRtcFilePath(con, romFile, type),
        };

        FileEx[] tempSaveFilePathArray =
        {
            FileEx.fromPath(con, getTempSaveDir(con) + "/" + romFile.getDisplayName() + ".sav"),
            FileEx.fromPath(con, getTempSaveDir(con) + "/" + romFile.getDisplayName() + ".rtc"),
        };

        for (int i = 0; i < saveFilePathArray.length; i++)
        {
            // Copies in the reverse direction, from the cache back over the app's save and RTC
            // files.
            FileEx.copyFile(tempSaveFilePathArray[i], saveFilePathArray[i]);
        }
    }



    public static void clearSaveFileFromTempSaveDir(Context con, FileEx romFile)
    {
        String[] tempSaveFilePathArray =
        {
            getTempSaveDir(con) + "/" + romFile.getDisplayName() + ".sav",
            getTempSaveDir(con) + "/" + romFile.getDisplayName() + ".rtc",
        };

        // The results of delete are not checked, so a missing temp file is simply passed over.
        for (String tempSaveFilePath : tempSaveFilePathArray)
        {
            FileEx saveFile = FileEx.fromPath(con, tempSaveFilePath);
            saveFile.delete();
        }
    }



    //インポート対象セーブファイル
    public static void importSaveFile(Context con, FileEx romFile, int type)
    {
        // Copies the file only when the side file exists and the app has no save yet, so an
        // existing app save is never overwritten.
        String inSavePath = romFile.getDisplayName();
        // 2: SFC
        if (type == EmuEngine.ROM_TYPE_SFC)
        {
            inSavePath += IMPORT_SAVEFILE_EXT1;
        }
        else
        {
            inSavePath += IMPORT_SAVEFILE_EXT2;
        }

        FileEx inSaveFile = FileEx.fromUriWithChildPath(con, romFile.getParentUri(), inSavePath);
        FileEx saveFile =  getSaveFilePath(con, romFile, type);

        if ((inSaveFile.exists() == false) || (saveFile.exists() == true))
        {
            return;
        }

        FileEx.copyFile(inSaveFile, saveFile);
    }


    /**
     * Always returns 25 entries: auto state, auto bitmap, cheat, save and RTC, then a state and a
     * bitmap for each of the 10 slots. Entries may be null if createSaveFile returned null.
     */
    public static ArrayList<FileEx> createSaveFileList(Context con, FileEx romFile, int type)
    {
        ArrayList<FileEx> fileList = new ArrayList<>();

        fileList.add(getAutoSaveStateFile(con, romFile, type));
        fileList.add(getAutoSaveBitmapFile(con, romFile, type));
        fileList.add(getCheatFilePath(con, romFile, type));
        fileList.add(getSaveFilePath(con, romFile, type));
        fileList.add(getRtcFilePath(con, romFile, type));
        for (int i = 0; i < STATE_MAX; i++)
        {
            fileList.add(getSaveStateFile(con, romFile, type, i));
            fileList.add(getSaveStateBitmapFile(con, romFile, type, i));
        }

        if (fileList.size() == 0)
        {
            return null;
        }

        return fileList;
    }


    /**
     * The current auto-state set: state, thumbnail, battery save and RTC.
     */
    public static ArrayList<FileEx> getAutoSaveStateFileList(Context con, FileEx romFile, int type)
    {
        ArrayList<FileEx> fileList = new ArrayList<>();
        fileList.add(getAutoSaveStateFile(con, romFile, type));
        fileList.add(getAutoSaveBitmapFile(con, romFile, type));
        fileList.add(getSaveFilePath(con, romFile, type));
        fileList.add(getRtcFilePath(con, romFile, type));

        return fileList;
    }


    /**
     * Names a previous copy of each auto-state file in the same folder with "0" appended, so
     * "Game.jna" becomes "Game.jna0". The order fixes index 0 as the state and index 1 as the
     * thumbnail.
     */
    public static ArrayList<FileEx> getPrevAutoSaveStateFileList(Context con, FileEx romFile, int type)
    {
        ArrayList<FileEx> fileList = new ArrayList<>();

        FileEx[] saveStateFileArray = {
            getAutoSaveStateFile(con, romFile, type),
            getAutoSaveBitmapFile(con, romFile, type),
            getSaveFilePath(con, romFile, type),
            getRtcFilePath(con, romFile, type),
        };

        for (FileEx saveStateFile : saveStateFileArray)
        {
            FileEx prevSaveStateFile = FileEx.fromUriWithChildPath(con, saveStateFile.getParentUri(), saveStateFile.getName() + "0");
            fileList.add(prevSaveStateFile);
        }

        return fileList;
    }


    public static FileEx getPrevAutoSaveStateFile(Context con, FileEx romFile, int type)
    {
        // Builds all four previous-copy entries on each call and keeps only the first.
        return getPrevAutoSaveStateFileList(con, romFile, type).get(0);
    }


    public static FileEx getPrevAutoSaveBitmapFile(Context con, FileEx romFile, int type)
    {
        return getPrevAutoSaveStateFileList(con, romFile, type).get(1);
    }


    /**
     * Undo files live in the internal cache directory, not under the data directory; tmp0 is the
     * state and tmp1 is its thumbnail.
     */
    public static FileEx getUndoSaveStateFile(Context con, FileEx romFile)
    {
        final String romName = romFile.getDisplayName();
        return FileEx.fromPath(con, con.getCacheDir() + "/" + romName + ".undo.tmp0");
    }


    public static FileEx getUndoSaveStateBitmapFile(Context con, FileEx romFile)
    {
        final String romName = romFile.getDisplayName();
        return FileEx.fromPath(con, con.getCacheDir() + "/" + romName + ".undo.tmp1");
    }


    /////////////////////////////////////////////////////
    public static String getNameExt(String path)
    {
        // Returns the text after the last '/', or the whole string if there is none. "a/b/c.gb"
        // gives "c.gb", and a trailing slash gives "".
        int lastSlashIndex = path.lastIndexOf('/');

        if (lastSlashIndex == -1)
        {
            return path;
        }

        return path.substring(lastSlashIndex + 1, path.length());
    }


    /**
     * Cuts at the last dot of the final segment only, so "d.x/c.tar.gz" gives "c.tar" and
     * ".nomedia" gives "".
     */
    public static String getName(String path)
    {
        String nameExt = getNameExt(path);

        int lastDotIndex = nameExt.lastIndexOf('.');

        if (lastDotIndex == -1)
        {
            return nameExt;
        }

        return nameExt.substring(0, lastDotIndex);
    }


    /**
     * Keeps the dot ("dir/c.gb" gives ".gb"). It returns null when the final segment has no dot,
     * and a dot in a folder name is ignored.
     */
    public static String getExt(String path)
    {
        String nameExt = getNameExt(path);

        int lastDotIndex = nameExt.lastIndexOf('.');
        if (lastDotIndex == -1)
        {
            return null;
        }

        return nameExt.substring(lastDotIndex, nameExt.length());
    }


    /**
     * The comparison ignores case through Locale.ROOT, so ".SMC" matches when the SFC bit is set.
     * Every other extension needs its console's bit in the full spec flags.
     */
    public static boolean isRomExt(FileEx file)
    {
        String ext = file.getExt().toLowerCase(Locale.ROOT);

        // .zipファイルは無条件で true
        if (".zip".equals(ext) == true)
        {
            return true;
        }

        int flags = EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL);
        if ((flags & EmuEngine.ROM_TYPE_NES) != 0)
        {
            if (".nes".equals(ext) == true)
            {
                return true;
            }
        }

        if ((flags & EmuEngine.ROM_TYPE_SFC) != 0)
        {
            if (".sfc".equals(ext) == true)
            {
                return true;
            }

            if (".smc".equals(ext) == true)
            {
                return true;
            }
        }

        if ((flags & EmuEngine.ROM_TYPE_GBC) != 0)
        {
            if (".gb".equals(ext) == true)
            {
                return true;
            }

            if (".gbc".equals(ext) == true)
            {
                return true;
            }
        }

        if ((flags & EmuEngine.ROM_TYPE_GBA) != 0)
        {
            if (".gba".equals(ext) == true)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns an empty list in legacy mode or when there is no data directory. Otherwise it lists
     * the shared game folder, then "<type name>/game" for each ROM type in EmuEngine.ROM_TYPES
     * whose bit is set.
     */
    public static final ArrayList<FileEx> getEmbeddedRomDirs(Context con)
    {
        ArrayList<FileEx> dirs = new ArrayList<>();

        // レガシーモードでは無いか?
        if (DirGrantMan.isExternalStorageLegacy() == true)
        {
            return dirs;
        }

        Uri embeddedBaseUri = getDataDirUri(con);
        if (embeddedBaseUri == null)
        {
            return dirs;
        }

        // ベースROMディレクトリ
        dirs.add(FileEx.fromUriWithChildPath(con, embeddedBaseUri, DIR_NAME_ROM));

        // エミュレータ各々のディレクトリ
        int specFlags = EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL);
        for (int i = 0; EmuEngine.ROM_TYPES.length > i; i++)
        {
            if ((EmuEngine.ROM_TYPES[i] & specFlags) != 0)
            {
                dirs.add(FileEx.fromUriWithChildPath(con, getDataDirUri(con), getDir(EmuEngine.ROM_TYPES[i], SAVE_TYPE_ROM)));
            }
        }

        return dirs;
    }


    /**
     * Unlike getEmbeddedRomDirs, this does not check legacy mode.
     */
    public static FileEx getEmbeddedRomDir(Context con, int type)
    {
        final Uri baseUri = getDataDirUri(con);
        if (baseUri == null)
        {
            return null;
        }

        return FileEx.fromUriWithChildPath(con, baseUri, getDir(type, SAVE_TYPE_ROM));
    }


    /**
     * True when either path lies inside the other. The trailing slashes stop a sibling sharing a
     * name prefix from matching: "/s/Dx/" does not start with "/s/D/".
     */
    public static final boolean isRelativeOfDataDir(Context con, FileEx dir)
    {
        // レガシーモードである場合は false
        if (DirGrantMan.isExternalStorageLegacy() == true)
        {
            return false;
        }

        // 末尾の/を必ずつける
        String targetPath = dir.getPath() + "/";
        String dataDirPath = FileEx.fromPath(con, DirGrantMan.loadDataDirPath(con)).getPath() + "/";

        // 比較して、どちらかがもう一方で始まる場合は true
        if (targetPath.startsWith(dataDirPath) == true)
        {
            return true;
        }

        if (dataDirPath.startsWith(targetPath) == true)
        {
            return true;
        }

        return false;
    }



    /**
     * Legacy mode uses "screenshot" under the storage root. Otherwise it uses a Pictures subfolder
     * named after the last segment of the package name, so "a.b.emu" gives "emu".
     */
    public static FileEx getScreenShotDir(Context con)
    {
        String dirPath = null;
        if (DirGrantMan.isExternalStorageLegacy() == true)
        {
            dirPath = Environment.getExternalStorageDirectory() + "/screenshot";
        }
        else
        {
            String packageName = con.getPackageName();
            String appName = packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length());
            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + appName;
        }
        return FileEx.fromPath(con, dirPath);
    }


    /**
     * Returns true if the folder already exists; otherwise it returns whether createDirectory
     * succeeded.
     */
    public static boolean createScreenShotDir(Context con)
    {
        FileEx dir = getScreenShotDir(con);
        if (dir.exists() == true)
        {
            return true;
        }
        return dir.createDirectory();
    }
}
