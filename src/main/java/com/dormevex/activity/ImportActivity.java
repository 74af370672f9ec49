/*
 * Imports a ROM file into the app's embedded ROM directory. The source URI comes either from the
 * launching intent or from a document picker. startImport detects the ROM type on a background
 * task, and onTaskFinished rejects unknown types, missing storage access and files already
 * imported or registered before asking for confirmation. importFile copies the file on a worker
 * thread, then registers the copy and finishes on the main thread. mSrcFile, mType and mDstFile
 * are filled in that order and read by later steps, and every error dialog finishes the activity
 * when dismissed.
 */
package com.dormevex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.utils.AsyncTask;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.ProgressAsyncTask;
import com.dormevex.utils.RomListPreferences;

public class ImportActivity extends BaseActivity
{
	private final static int REQ_OPENFILE = 1;
	/**
	 * Zero means no recognized ROM type, and it stays zero when the file name has no extension.
	 */
	private int mType = 0;
	private FileEx mSrcFile;
	private FileEx mDstFile;
	private ProgressDialog mProgressDlg = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mDefaultTheme = false;
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();

		// Without data the user picks a file first; with a URI the import begins at once, using a
		// fade transition that finish mirrors.
		if (uri == null) {
			showOpenFile();
		} else {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			startImport(uri);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQ_OPENFILE) {
			onOpenFileActivityResult(resultCode, data);
		}
	}
	
	
	protected void onOpenFileActivityResult(int resultCode, Intent data) {
		// A cancelled or empty pick closes the activity.
		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		
		startImport(data.getData());
	}
	
	
	private void showOpenFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		try {
			startActivityForResult2(intent, REQ_OPENFILE);
		} catch (Exception e) {
			// No picker to answer: close as a cancelled pick does.
			finish();
		}
	}

	
	private void startImport(Uri uri) {
		final ImportActivity act = this;

		mSrcFile = FileEx.fromUri(this, uri);
		
		final String name = mSrcFile.getRealName();
		// Without a display name neither the type nor the destination can be derived, so the raw
		// path is shown instead.
		if (name == null) {
			String path = mSrcFile.getRawPath();
			showErrorDialog(String.format(getString(R.string.msg_import_not_available), path));
			return;
		}
		
		final String ext = FileNameMan.getExt(name);

		ProgressAsyncTask task = new ProgressAsyncTask(this, new AsyncTask.Callback() {
			@Override
			public Object onTask() {
				if (ext != null) {
					mType = EmuEngine.getROMType(act, mSrcFile, ext);
				}
				return null;
			}

			@Override
			public void onFinish(Object result) {
				onTaskFinished();
			}
		});
		task.start();
	}
	

	private void onTaskFinished() {
		final String name = mSrcFile.getRealName();
		
		// An unknown type gets the same unavailable message as a missing storage permission or
		// data-directory grant.
		if (mType == 0 || !checkStoragePermission() || !DirGrantMan.isGrantedAccessDataDir(this)) {
			showErrorDialog(String.format(getString(R.string.msg_import_not_available), name));
			return;
		}

		// The destination keeps the source's display name inside the per-type ROM directory, so
		// the existence check below catches a repeat import of the same name.
		mDstFile = FileEx.fromUriWithChildPath(this, FileNameMan.getEmbeddedRomDir(this, mType).getUri(), mSrcFile.getRealName());
		
		if (mDstFile.exists()) {
			showErrorDialog(String.format(getString(R.string.msg_import_already_imported), name, EmuEngine.getTypeName(mType)));
			return;
		}
		
		if (RomListPreferences.isExistFile(this, mType, mSrcFile.getRealName())) {
			showErrorDialog(String.format(getString(R.string.msg_import_already_registered), name, EmuEngine.getTypeName(mType)));
			return;
		}

		showImportDialog();
	}
	
	
	@Override
	public void finish() {
		super.finish();
		
		// Only an instance launched with a URI opened with the fade transition, so only that
		// instance closes with one.
		if (getIntent().getData() != null) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	
	private void showErrorDialog(String message) {
		if (isFinishing())
			return;
		
		final AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		
		dbuilder.setTitle(EnvironmentMan.getAppName(this));
		dbuilder.setMessage(message);
		dbuilder.setPositiveButton(R.string.button_ok, null);
		// However the error dialog is dismissed, the activity finishes, so any error ends the
		// import.
		dbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface arg0) {
				finish();
			}
		});
		
		dbuilder.show();
	}


	private void showImportDialog() {
		if (isFinishing())
			return;
		
		final AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		
		dbuilder.setTitle(EnvironmentMan.getAppName(this));
		// The dialog cannot be cancelled, so it ends only through one of its two buttons, and
		// Cancel also closes the activity.
		dbuilder.setCancelable(false);
		dbuilder.setMessage(String.format(getString(R.string.msg_import_confirm), mSrcFile.getRealName(), EmuEngine.getTypeName(mType)));
		dbuilder.setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				importFile();
				dialog.dismiss();
			}
		});
		dbuilder.setNegativeButton(R.string.button_cancel,  new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				finish();
			}
		});
		
		dbuilder.show();
	}
	
	
	private void importFile() {
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setMessage(getString(R.string.msg_import_importing));
		
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				// Directory creation and the copy run off the main thread. Registering the file,
				// the toast and finishing are posted back to the main looper because they touch
				// the UI.
				FileNameMan.makeDirs(ImportActivity.this);
				FileEx.copyFile(mSrcFile, mDstFile);
				mProgressDlg.dismiss();
				
				handler.post(new Runnable() {
					public void run() {
						RomListPreferences.addFile(ImportActivity.this, mType, mDstFile);
						Toast.makeText(ImportActivity.this, R.string.msg_import_completed, Toast.LENGTH_LONG).show();
						
						// Flags the ROM list to reload so that the new entry appears.
						RomListActivity.setReloadView(ImportActivity.this, true);
						
						mProgressDlg.dismiss();
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		};

		new Thread(run).start();
		mProgressDlg.show();
	}
	
	
	private boolean checkStoragePermission() {
		if (!DirGrantMan.isExternalStorageLegacy())
			return true;
		
		// Only legacy external storage needs this permission.
		return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
