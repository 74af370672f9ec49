/*
 * Bridges the emulator and a separate sync app installed under the package com.dormevex.dbxsync,
 * which it reaches only through explicit intents and broadcasts. Entry points first check that
 * this package is installed, and where it is not, the screen-launching ones show a dialog offering
 * to open its store page. Save-file and ROM paths come from FileNameMan and RomListPreferences,
 * are turned into raw path strings, and travel with the emulator index in intent extras. The
 * download/upload activity and service receive the same extras and differ only in how the intent
 * is started.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.johngbalite.R;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomListPreferences;

import java.util.ArrayList;
import java.util.Collection;

public class DbxConnect {
	private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
	private static final String DBXSYNC_PREF_ACTIVITY = ".DbxSyncPrefActivity";
	private static final String DBXSYNC_DLUL_ACTIVITY = ".DbxDlUlActivity";
	private static final String DBXSYNC_DLUL_SERVICE = ".DbxDlUlService";

	/**
	 * Emulator indices sent under INTENT_EMUINDEX; the code here only ever sends EMU_GBA.
	 */
	public static final int EMU_NES = 0;
	public static final int EMU_GBC = 1;
	public static final int EMU_GBA = 2;
	public static final int EMU_SNES = 3;
	public static final int EMU_UNKNOWN = -1;

	/**
	 * Request codes handed to startActivityForResult so the calling activity can tell which sync
	 * screen returned.
	 */
	public static final int REQ_CODE_DBXSYNC_PREF = 1000;
	public static final int REQ_CODE_DBXSYNC_DL = 1001;
	public static final int REQ_CODE_DBXSYNC_UL = 1002;
	public static final int REQ_CODE_DBXSYNC_SYNC = 1003;


	/**
	 * Extra keys shared with the sync app; changing any string breaks the exchange unless the
	 * receiving side matches it.
	 */
	public static final String INTENT_EMUINDEX = "EmuIndex";
	public static final String INTENT_ROMPATH = "RomPath";
	public static final String INTENT_PATHLIST = "PathList";
	public static final String INTENT_UPLOAD = "Upload";
	public static final String INTENT_REDIRECTDIR = "RedirectDir";

	/**
	 * Built from the package and service class name, so the delete action reads
	 * "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA".
	 */
	private static final String DBXSYNC_ACTION_DELETE_DATA = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".DELETEDATA";
	private static final String DBXSYNC_ACTION_SYNCHRONIZE_DATA = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".SYNCHRONIZEDATA";
	private static final String DBXSYNC_ACTION_UPLOAD_GAME = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".UPLOADGAME";

	private static final String DBXSYNC_ACTION_ROMLIST = DBXSYNC_PACKAGE_NAME + ".ROMLIST";

	/**
	 * Any exception from the package lookup, including NameNotFoundException, is taken to mean the
	 * app is absent.
	 */
	public static boolean isDbxSyncInstalled(Context context){
		try{
			context.getPackageManager().getApplicationInfo(
					DBXSYNC_PACKAGE_NAME,
					PackageManager.GET_META_DATA);
		}catch(final Exception e){
			return false;
		}
		return true;
	}

	/**
	 * True only when the package is installed with a versionCode of at least 2000; a missing
	 * package leaves res false through the empty catch.
	 */
	public static boolean isDbxSyncV2Installed(Context context){
		boolean res = false;
		try{
			PackageInfo info = context.getPackageManager().getPackageInfo(
					DBXSYNC_PACKAGE_NAME, 0);
			if( info.versionCode >= 2000 ){
				res = true;
			}
		}catch(final Exception e){

		}
		return res;
	}

	/**
	 * Returns false when the install prompt is shown instead of the preferences screen, or that
	 * screen cannot be started.
	 */
	public static boolean showPreferences(Activity activity, int requestCode) {
		boolean res = false;
		if( isDbxSyncInstalled(activity) ){
			res = showPreferencesInternal( activity, requestCode );
		}else{
			showMarketInternal( activity );
			res = false;
		}

		return res;
	}

	/**
	 * Opens the sync app's preferences screen by explicit class name, always asking it to show the
	 * redirect-directory option; a launch failure returns false instead of crashing.
	 */
	private static boolean showPreferencesInternal(Activity activity, int requestCode) {
		try {
			final Intent intent = new Intent();
			intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_PREF_ACTIVITY);
			intent.putExtra( INTENT_REDIRECTDIR, true );
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * OK opens the store page; Cancel only closes the dialog.
	 */
	private static void showMarketInternal( final Activity activity ){
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( R.string.menu_romlist_dbxsync );
		builder.setMessage( R.string.msg_romlist_dbxsync_install );
		builder.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendMarketIntent( activity );
			}
		});
		builder.setNegativeButton( R.string.button_cancel, null );
		builder.show();
	}

	private static void sendMarketIntent( Context context ){
		Intent intent = new Intent( Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// avoid crash
		}
	}

	/**
	 * Passes a null action, so the intent carries no action and only its extras.
	 */
	public static boolean startDlUlActivity(Activity activity, String romPath, int requestCode, boolean bShowRedirectDir ) {
		return startDlUlActivity( activity, null, romPath, requestCode, bShowRedirectDir );
	}

	public static boolean startDlUlService(Activity activity, String romPath, boolean bShowRedirectDir ) {
		return startDlUlService( activity, null, romPath, bShowRedirectDir );
	}

	/**
	 * Builds the ROM's save-file list, always treating it as a GBA ROM, and opens the sync app's
	 * download/upload activity. A requestCode of 0 starts it without expecting a result; any other
	 * value uses startActivityForResult. Returns false when the app is absent, the list is null or
	 * the launch throws.
	 */
	private static boolean startDlUlActivity(Activity activity, String action, String romPath, int requestCode, boolean bShowRedirectDir ) {
		boolean res = false;
		if( isDbxSyncInstalled( activity ) ){
			ArrayList<String> saveFileList = getRawPaths( FileNameMan.createSaveFileList( activity, FileEx.fromPath( activity, romPath ), EmuEngine.ROM_TYPE_GBA ) );
			if( saveFileList == null ){
				return false;
			}

			try {
				final Intent intent = new Intent();
				intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_ACTIVITY);
				intent.putExtra( INTENT_EMUINDEX, EMU_GBA );
				intent.putExtra( INTENT_ROMPATH, romPath );
				intent.putStringArrayListExtra( INTENT_PATHLIST, saveFileList );
				// The bShowRedirectDir argument is sent under the Upload key, while RedirectDir is
				// always true.
				intent.putExtra( INTENT_UPLOAD, bShowRedirectDir );
				intent.putExtra( INTENT_REDIRECTDIR, true );
				intent.setAction( action );
				if( requestCode == 0 ){
					activity.startActivity(intent);
				}else{
					activity.startActivityForResult(intent, requestCode);
				}
				res = true;
			} catch (Exception e) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Same payload as the activity variant, but started as a service through
	 * EnvironmentMan.startService, so no result comes back and no request code applies.
	 */
	private static boolean startDlUlService(Activity activity, String action, String romPath, boolean bShowRedirectDir ) {
		boolean res = false;
		if( isDbxSyncInstalled( activity ) ){
			ArrayList<String> saveFileList = getRawPaths( FileNameMan.createSaveFileList( activity, FileEx.fromPath( activity, romPath ), EmuEngine.ROM_TYPE_GBA ) );
			if( saveFileList == null ){
				return false;
			}

			try {
				final Intent intent = new Intent();
				intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE );
				intent.putExtra( INTENT_EMUINDEX, EMU_GBA );
				intent.putExtra( INTENT_ROMPATH, romPath );
				intent.putStringArrayListExtra( INTENT_PATHLIST, saveFileList );
				intent.putExtra( INTENT_UPLOAD, bShowRedirectDir );
				intent.putExtra( INTENT_REDIRECTDIR, true );
				intent.setAction( action );
				EnvironmentMan.startService( activity, intent );
				res = true;
			} catch (Exception e) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Broadcasts every saved GBA ROM path to the sync app, with setPackage limiting delivery to
	 * that package. The paths come from the key set of the stored ROM list, so their order follows
	 * that map.
	 */
	public static void sendRomListIntent(Context context) {
		ArrayList<String> romList = getRawPaths( RomListPreferences.loadRomList( context, EmuEngine.ROM_TYPE_GBA ).keySet() );

		Intent intent = new Intent();
		intent.setAction( DBXSYNC_ACTION_ROMLIST );
		intent.setPackage( DBXSYNC_PACKAGE_NAME );
		intent.putExtra( INTENT_EMUINDEX, EMU_GBA );
		intent.putStringArrayListExtra( INTENT_PATHLIST, romList );

		context.sendBroadcast(intent);
	}

	/**
	 * Converts FileEx objects to raw path strings in iteration order; an empty collection yields
	 * an empty list.
	 */
	private static ArrayList<String> getRawPaths( Collection<FileEx> files ){
		ArrayList<String> paths = new ArrayList<String>();
		for( FileEx file : files ){
			paths.add( file.getRawPath() );
		}
		return paths;
	}

	/**
	 * Needs the newer sync app and otherwise shows the install prompt. The checked row picks the
	 * action: row 0 synchronizes and waits for a result under REQ_CODE_DBXSYNC_SYNC, while rows 1
	 * and 2 delete data or upload the game without expecting a result.
	 */
	public static void showManageDropboxDialog(final Activity activity, final String romFile) {
		if( !isDbxSyncV2Installed( activity ) ){
			showMarketInternal( activity );
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ListView lv = ((AlertDialog)dialog).getListView();
				// There is no case for -1, but OK stays disabled until a row is checked, so one of
				// the three cases runs.
				switch (lv.getCheckedItemPosition()) {
				case 0: {
					startDlUlActivity( activity, DBXSYNC_ACTION_SYNCHRONIZE_DATA, romFile, DbxConnect.REQ_CODE_DBXSYNC_SYNC, true );
				} break;
				case 1: {
					startDlUlActivity( activity, DBXSYNC_ACTION_DELETE_DATA, romFile, 0, true );
				} break;
				case 2: {
					startDlUlActivity( activity, DBXSYNC_ACTION_UPLOAD_GAME, romFile, 0, true );
				} break;
				}
			}
		});
		// The initial selection of -1 leaves no row checked; picking a row enables OK.
		builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				posButton.setEnabled( which == -1 ? false : true );
			}
		});

		// getButton only returns the button once the dialog is shown, so OK is disabled after
		// show() rather than on the builder.
		AlertDialog dialog = builder.show();
		Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		posButton.setEnabled( false );
	}
}
