/*
 * Starts a separate sync app, package com.dormevex.dbxsync, through explicit intents: its
 * preferences screen, its download/upload activity or service, or a store prompt when the app is
 * absent. Each public entry checks for the app first. isDbxSyncInstalled guards the preferences
 * and download/upload starts, and isDbxSyncV2Installed (versionCode of 2000 or more) guards the
 * manage dialog. For download/upload, getEmuIndex turns the caller's ROM type into an EMU_* index,
 * which goes into the intent with the ROM path and flags as extras. The caller receives results
 * for the REQ_CODE_* request codes passed to startActivityForResult.
 */
package com.dormevex.dbx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.EnvironmentMan;

public class DbxConnect {
    /**
     * Values sent under INTENT_EMUINDEX; getEmuIndex produces them from EmuEngine ROM types.
     */
    public static final int EMU_UNKNOWN = -1;
    public static final int EMU_NES = 0;
    public static final int EMU_GBC = 1;
    public static final int EMU_GBA = 2;
    public static final int EMU_SNES = 3;

    /**
     * Component names are this package plus a suffix, e.g. "com.dormevex.dbxsync" +
     * ".DbxSyncPrefActivity".
     */
    private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
    private static final String DBXSYNC_PREF_ACTIVITY = ".DbxSyncPrefActivity";
    private static final String DBXSYNC_DLUL_SERVICE = ".DbxDlUlService";
    private static final String DBXSYNC_ACTION_ROMLIST = "com.dormevex.dbxsync.ROMLIST";
    /**
     * For example, this gives "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME".
     */
    private static final String DBXSYNC_ACTION_UPLOAD_GAME = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".UPLOADGAME";
    /**
     * Actions set on the download/upload intent by the manage dialog; they follow the same pattern
     * as the upload action above.
     */
    private static final String DBXSYNC_ACTION_SYNCHRONIZE_DATA = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".SYNCHRONIZEDATA";
    private static final String DBXSYNC_ACTION_DELETE_DATA = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".DELETEDATA";
    private static final String DBXSYNC_DLUL_ACTIVITY = ".DbxDlUlActivity";

    /**
     * Keys of the intent extras that the start methods put on their intents.
     */
    public static final String INTENT_EMUINDEX = "EmuIndex";
    public static final String INTENT_ROMPATH = "RomPath";
    public static final String INTENT_UPLOAD = "Upload";
    public static final String INTENT_REDIRECTDIR = "RedirectDir";
    public static final String INTENT_SENDER = "Sender";
    public static final String INTENT_PATHLIST = "PathList";

    /**
     * Passed to startActivityForResult; startDlUlActivity treats a code of 0 as "no result
     * wanted", so these must stay nonzero.
     */
    public static final int REQ_CODE_DBXSYNC_PREF = 1000;
    public static final int REQ_CODE_DBXSYNC_DL = 1001;
    public static final int REQ_CODE_DBXSYNC_UL = 1002;
    public static final int REQ_CODE_DBXSYNC_SYNC = 1003;

    /**
     * getApplicationInfo throws when the package is not installed; any exception counts as not
     * installed.
     */
    public static boolean isDbxSyncInstalled(Context context) {
        boolean result = true;
        try {
            context.getPackageManager().getApplicationInfo(DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isDbxSyncV2Installed(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(DBXSYNC_PACKAGE_NAME, 0);
            // e.g. versionCode 1999 gives false and 2000 gives true; a missing package throws and
            // also gives false.
            return info.versionCode >= 2000;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * @param activity
     * @param requestCode
     * @return 表示したかどうか
     */
    public static boolean showPreferences(Activity activity, int requestCode) {
        // Returns false when the store prompt is shown instead, or the sync app's screen cannot start.
        if (isDbxSyncInstalled(activity)) {
            return showPreferencesInternal(activity, requestCode);
        } else {
            showMarketInternal(activity);
            return false;
        }
    }

    /**
     * The explicit component means only the sync app's preferences activity can receive this; any
     * failure to start it, such as the activity not being found, returns false.
     */
    private static boolean showPreferencesInternal(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_PREF_ACTIVITY);
            intent.putExtra(INTENT_REDIRECTDIR, true);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Shown when the sync app (or its v2) is missing; only the OK button leads to the store.
     */
    private static void showMarketInternal(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_romlist_dbxsync);
        builder.setMessage(R.string.msg_romlist_dbxsync_install);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMarketIntent(activity);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    private static void sendMarketIntent(Context context) {
        // Opens the store's details page for the sync app; NEW_TASK is set because the context may
        // not be an activity, and a failure to start (no store app) is ignored.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=" + DBXSYNC_PACKAGE_NAME));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * DBXSyncのUpload/DownloadのActivityを開始する。
     *
     * @param activity
     * @param romPath
     * @param romType
     * @param requestCode
     * @param upload
     * @return DBXSyncがあったかどうか
     */
    public static boolean startDlUlActivity(final Activity activity, final String romPath,
                                            final int romType, int requestCode, boolean upload) {
        // A null action leaves the intent without an action, unlike the manage dialog's calls.
        return startDlUlActivity(activity, null, romPath, romType, requestCode, upload);
    }

    /**
     * DBXSyncのUpload/DownloadのServiceを開始する。
     *
     * @param context
     * @param romPath
     * @param romType
     * @param upload
     * @return DBXSyncがあったかどうか
     */
    public static boolean startDlUlService(final Context context, final String romPath,
                                           final int romType, boolean upload) {
        return startDlUlService(context, null, romPath, romType, upload);
    }

    /**
     * Returns false without doing anything when the sync app is absent, and also if building or
     * starting the intent throws.
     */
    private static boolean startDlUlActivity(final Activity activity, String action, final String romPath,
                                             final int romType, int requestCode, boolean upload) {
        if (!isDbxSyncInstalled(activity))
            return false;

        FileEx.fromPath(activity, romPath);
        try {
            Intent intent = new Intent();
            intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_ACTIVITY);
            intent.putExtra(INTENT_EMUINDEX, getEmuIndex(romType));
            intent.putExtra(INTENT_ROMPATH, romPath);
            intent.putExtra(INTENT_UPLOAD, upload);
            intent.putExtra(INTENT_REDIRECTDIR, true);
            // Tells the sync app which package sent the request.
            intent.putExtra(INTENT_SENDER, activity.getComponentName().getPackageName());
            intent.setAction(action);

            // A request code of 0 starts the activity without asking for a result; the manage
            // dialog does this for delete and upload.
            if (requestCode == 0)
                activity.startActivity(intent);
            else
                activity.startActivityForResult(intent, requestCode);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean startDlUlService(final Context context, String action, final String romPath,
                                            final int romType, boolean upload) {
        // Same checks and extras as the activity path, but without a sender or request code,
        // because no result comes back from a service.
        if (!isDbxSyncInstalled(context))
            return false;

        FileEx.fromPath(context, romPath);
        try {
            Intent intent = new Intent();
            intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE);
            intent.putExtra(INTENT_EMUINDEX, getEmuIndex(romType));
            intent.putExtra(INTENT_ROMPATH, romPath);
            intent.putExtra(INTENT_UPLOAD, upload);
            intent.putExtra(INTENT_REDIRECTDIR, true);
            intent.setAction(action);

            // The start is delegated to EnvironmentMan.startService; if that throws, the method
            // returns false.
            EnvironmentMan.startService(context, intent);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Maps the app's ROM type to the emulator index DbxSync expects
    private static int getEmuIndex(final int romType) {
        // Any unmapped type gives EMU_UNKNOWN.
        switch (romType) {
            // e.g. ROM_TYPE_SFC maps to EMU_SNES (3), while a type not listed here gives -1.
            case EmuEngine.ROM_TYPE_GBC:
                return EMU_GBC;
            case EmuEngine.ROM_TYPE_GBA:
                return EMU_GBA;
            case EmuEngine.ROM_TYPE_SFC:
                return EMU_SNES;
            case EmuEngine.ROM_TYPE_NES:
                return EMU_NES;
            default:
                return EMU_UNKNOWN;
        }
    }

    public static void showManageDropboxDialog(final Activity activity,
                                               final String romPath, final int romType, final String title) {
        // This dialog's actions need the v2 sync app; otherwise the user is offered the store
        // instead.
        if (!isDbxSyncV2Installed(activity)) {
            showMarketInternal(activity);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog d = (AlertDialog) dialog;
                // Checked positions 0, 1 and 2 start synchronize (with REQ_CODE_DBXSYNC_SYNC, so a
                // result returns), delete and upload game (no result); any other position does
                // nothing. Every case passes upload as true.
                switch (d.getListView().getCheckedItemPosition()) {
                    case 0:
                        startDlUlActivity(activity, DBXSYNC_ACTION_SYNCHRONIZE_DATA,
                                romPath, romType, REQ_CODE_DBXSYNC_SYNC, true);
                        break;
                    case 1:
                        startDlUlActivity(activity, DBXSYNC_ACTION_DELETE_DATA,
                                romPath, romType, 0, true);
                        break;
                    case 2:
                        startDlUlActivity(activity, DBXSYNC_ACTION_UPLOAD_GAME,
                                romPath, romType, 0, true);
                        break;
                }
            }
        });
        // -1 starts the list with nothing checked; the OK button becomes enabled once a row is
        // picked.
        builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog d = (AlertDialog) dialog;
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which != -1);
            }
        });
        AlertDialog d = builder.show();
        // Done after show() because the button only exists once the dialog is shown; this keeps OK
        // disabled until the user picks a row.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
