package com.dormevex.utils;

import android.content.Context;
import android.content.Intent;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.service.NotifyService;

import java.util.ArrayList;

/**
 * The life of an opened ROM around the game screen. Before it opens, the auto state and save
 * files are backed up (the "previous" files) and the save files go to the temp save dir the core
 * works in. After it closes, a session left without saving is rolled back to those backups.
 * It also runs the notification service while a ROM is open.
 */
public class RomStateUtil {
    private static volatile boolean sRollback = false;

    /** Runs on a worker thread before the game screen starts. */
    public static void preOpen(Context context, FileEx romFile, int type) {
        sRollback = false;
        ArrayList<FileEx> files = FileNameMan.getAutoSaveStateFileList(context, romFile, type);
        ArrayList<FileEx> prevFiles = FileNameMan.getPrevAutoSaveStateFileList(context, romFile, type);
        for (int i = 0; i < files.size(); i++) {
            copyOrDelete(files.get(i), prevFiles.get(i));
        }
        FileNameMan.clearSaveFileFromTempSaveDir(context, romFile);
        FileNameMan.copySaveFileToTempSaveDir(context, romFile, type);
    }

    /** Runs on a worker thread after the game screen has returned. */
    public static void postClose(Context context, FileEx romFile, int type) {
        if (sRollback) {
            ArrayList<FileEx> files = FileNameMan.getAutoSaveStateFileList(context, romFile, type);
            ArrayList<FileEx> prevFiles = FileNameMan.getPrevAutoSaveStateFileList(context, romFile, type);
            for (int i = 0; i < files.size(); i++) {
                copyOrDelete(prevFiles.get(i), files.get(i));
            }
            sRollback = false;
        }
        FileNameMan.clearSaveFileFromTempSaveDir(context, romFile);
    }

    // dst becomes a copy of src, or goes away when there is no src
    private static void copyOrDelete(FileEx src, FileEx dst) {
        if (src.exists()) {
            FileEx.copyFile(src, dst);
        } else if (dst.exists()) {
            dst.delete();
        }
    }

    public static boolean openROM(Context context, FileEx romFile) {
        boolean result = EmuEngine.openROM(context, romFile, FileNameMan.getTempSaveDir(context));
        if (result) {
            EnvironmentMan.startService(context, new Intent(context, NotifyService.class));
        }
        return result;
    }

    public static void closeROM(Context context) {
        if (EmuEngine.isOpened()) {
            EmuEngine.closeROM(context);
        }
        context.stopService(new Intent(context, NotifyService.class));
    }

    /** The next postClose puts the backed-up auto state and save files back. */
    public static void requireRollbackState() {
        sRollback = true;
    }

    /** Asks the notification to show the current ROM's auto-state picture again. */
    public static void updateNotificationBitmap(Context context) {
        if (!EmuEngine.isOpened()) {
            return;
        }
        Intent intent = new Intent(NotifyService.ACTION_SYNC);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
