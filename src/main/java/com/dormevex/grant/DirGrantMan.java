/*
 * Manages the user's Storage Access Framework grants for the app's data folder and for other
 * chosen trees. On legacy storage (below Android R, or while legacy external storage is still in
 * effect) access counts as granted and no picker is shown. Otherwise showDataDirDocumentTree opens
 * an explanatory dialog whose Next button launches a create-folder picker or an open-tree picker,
 * depending on whether the folder already exists. A URI returned by the picker can be passed to
 * takeDataDirPermission, which accepts only the expected folder, persists its read/write grant and
 * stores its string in default shared preferences under "SaveBasePath". isGrantedAccessDataDir
 * reads that stored value back, and cleanupUriPermission releases the other persisted grants; a
 * single static dialog reference keeps at most one grant dialog open across both dialog builders.
 */
package com.dormevex.grant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.common.R;
import com.dormevex.fileutils.FileEx;

import java.util.List;

public class DirGrantMan {

    private static final String SAVEDIR_NAME = "Dormevex";
    /**
     * Tree-plus-document URI of the data folder on primary storage; isPreferredDataDirPath accepts
     * a picked URI only if its FileEx form equals this string exactly.
     */
    private static final String SAVEDIR_URI = "content://com.android.externalstorage.documents/tree/primary%3ADormevex/document/primary%3ADormevex";
    /**
     * Primary storage root, used only as the initial location of the create-folder picker.
     */
    private static final String ROOTDIR_URI = "content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A";

    // フラグ。URI使用権限の読み書き
    private static final int FLAG_GRANT_PERMISSIONS =
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    public static String getDefSaveDir() {
        return SAVEDIR_URI;
    }

    /**
     * commit() writes synchronously, so loadDataDirPath sees the new value as soon as this
     * returns; uri must be non-null.
     */
    public static void saveDataDirPath(Context context, Uri uri) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SaveBasePath", uri.toString())
                .commit();
    }

    public static String loadDataDirPath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("SaveBasePath", null);
    }

    /**
     * Below Android R this always returns true; from R onward it reports whether the app still
     * runs in legacy storage mode.
     */
    public static boolean isExternalStorageLegacy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        return Environment.isExternalStorageLegacy();
    }

    /**
     * On legacy storage this is always true; otherwise all three must hold: the folder exists, a
     * URI was saved, and that URI is writable.
     */
    public static boolean isGrantedAccessDataDir(Context context) {
        if (isExternalStorageLegacy()) return true;

        // 保存場所がない場合は許可が取れていない
        if (!isExistDataDir(context)) return false;

        // 許可された保存場所を取得する。保存場所の取得に失敗したら許可が取れていない
        String savedPath = loadDataDirPath(context);
        if (savedPath == null) return false;

        // Writability is checked through the saved URI, so a grant that was revoked after saving
        // makes this false.
        return FileEx.fromPath(context, savedPath).canWrite();
    }

    public static void takeDataDirPermission(Context context, Uri uri) {
        // A URI that does not match is dropped without saving; isPreferredDataDirPath has already
        // shown a toast for it in every mismatch case but one.
        if (!isPreferredDataDirPath(context, uri)) return;

        takePersistableUriPermission(context, uri);
        saveDataDirPath(context, uri);
    }

    public static void showDataDirDocumentTree(Activity activity, String message, int requestCode) {
        if (isExternalStorageLegacy()) return;

        // The folder is checked by file path, so an existing folder leads to the open-tree picker
        // at SAVEDIR_URI and a missing one to the create-folder picker.
        if (isExistDataDir(activity)) {
            showOpenDataDirDocumentTree(activity, message, requestCode);
        } else {
            showCreateDataDirDocumentTree(activity, message, requestCode);
        }
    }


    private static boolean isExistDataDir(Context context) {
        return FileEx.fromPath(context, Environment.getExternalStorageDirectory() + "/" + SAVEDIR_NAME).exists();
    }

    public static Uri getPreferredDataDirPath() {
        return Uri.parse(SAVEDIR_URI);
    }

    /**
     * Returns true only on an exact string match with SAVEDIR_URI and false in every other case,
     * choosing a toast as it goes: same parent with a different name shows the change-name message
     * for document URIs and the change-location message otherwise, same parent and same name shows
     * no toast, and any other parent shows change-location.
     */
    public static boolean isPreferredDataDirPath(Context context, Uri uri) {
        FileEx fileUri = FileEx.fromUri(context, uri);
        if (SAVEDIR_URI.equals(fileUri.getUri().toString())) return true;

        FileEx fileSaveDir = FileEx.fromPath(context, SAVEDIR_URI);
        String saveDirParentPath = fileSaveDir.getParentDir();
        String uriParentPath = fileUri.getParentDir();
        // A null parent for the picked URI is treated as a different location.
        if (uriParentPath != null && saveDirParentPath.equals(uriParentPath)) {
            // 名前が違うだけで保存先は正しい
            boolean isDocument = DocumentsContract.isDocumentUri(context, uri);
            if (!fileSaveDir.getName().equals(fileUri.getName())) {
                int messageId = isDocument ? R.string.grant_message_change_name : R.string.grant_message_change_location;
                Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            // フォルダが違う場所
            Toast.makeText(context, R.string.grant_message_change_location, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    private static Uri getRootPath() {
        return Uri.parse(ROOTDIR_URI);
    }

    private static Dialog mDialog;
    /**
     * Next starts ACTION_CREATE_DOCUMENT for a directory named SAVEDIR_NAME at the storage root;
     * the result returns to the activity under requestCode.
     */
    public static void showCreateDataDirDocumentTree(Activity activity, String message, int requestCode) {
        // Only one grant dialog is shown at a time, shared with showOpenDocumentTree; the dismiss
        // listener clears this guard, and a dialog of a destroyed activity no longer holds it.
        if (mDialog != null && !mDialog.getOwnerActivity().isDestroyed()) return;

        LinearLayout inflaterView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_grant_dir, null);
        // message is put into the format string and then rendered as HTML, so any markup in
        // message is interpreted.
        String text = String.format(activity.getString(R.string.grant_format_create_datadir), message);
        ((ImageView) inflaterView.findViewById(R.id.imageView)).setImageDrawable(activity.getDrawable(R.mipmap.grant_create_datadir));
        ((TextView) inflaterView.findViewById(R.id.textViewMessage)).setText(Html.fromHtml(text));
        ((TextView) inflaterView.findViewById(R.id.textViewTitle)).setText(R.string.grant_title_create_datadir);
        ((ImageView) inflaterView.findViewById(R.id.imageViewTitle)).setImageDrawable(activity.getDrawable(R.drawable.create_data_dir));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back and outside taps do not close the dialog; only its buttons do, and each close runs
        // the dismiss listener that clears mDialog.
        builder.setCancelable(false);
        builder.setView(inflaterView);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addFlags(FLAG_GRANT_PERMISSIONS);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getRootPath());
                intent.setType(DocumentsContract.Document.MIME_TYPE_DIR);
                intent.putExtra(Intent.EXTRA_TITLE, SAVEDIR_NAME);
                // If no activity can handle the intent, the exception is swallowed and the user
                // gets no further feedback.
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    // Pass
                }
            }
        });
        // The owner activity is recorded so that the guard can ignore a dialog whose activity has
        // been destroyed.
        mDialog = builder.show();
        mDialog.setOwnerActivity(activity);
    }

    public static void showOpenDataDirDocumentTree(Activity activity, String message, int requestCode) {
        DirGrantMan.showOpenDocumentTree(
                activity,
                activity.getString(R.string.grant_title_open_datadir),
                String.format(activity.getString(R.string.grant_format_open_datadir), message),
                R.drawable.grant_data_dir,
                getPreferredDataDirPath(),
                requestCode);
    }

    /**
     * defaultUri may be null, and then the picker opens at its own default location.
     */
    public static void showOpenRomDirDocumentTree(Activity activity, String message, Uri defaultUri, int requestCode) {
        DirGrantMan.showOpenDocumentTree(
                activity,
                activity.getString(R.string.grant_title_open_romdir),
                String.format(activity.getString(R.string.grant_format_open_romdir), message),
                R.drawable.open_rom_dir,
                defaultUri,
                requestCode);
    }

    /**
     * title is shown as given and message is rendered as HTML; Next starts
     * ACTION_OPEN_DOCUMENT_TREE, starting at defaultUri when it is non-null.
     */
    public static void showOpenDocumentTree(Activity activity, String title, String message, int resId, Uri defaultUri, int requestCode) {
        if (mDialog != null && !mDialog.getOwnerActivity().isDestroyed()) return;

        LinearLayout inflaterView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_grant_dir, null);
        ((ImageView) inflaterView.findViewById(R.id.imageView)).setImageDrawable(activity.getDrawable(R.mipmap.grant_open_datadir));
        ((TextView) inflaterView.findViewById(R.id.textViewMessage)).setText(Html.fromHtml(message));
        ((TextView) inflaterView.findViewById(R.id.textViewTitle)).setText(title);
        ((ImageView) inflaterView.findViewById(R.id.imageViewTitle)).setImageDrawable(activity.getDrawable(resId));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(inflaterView);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(FLAG_GRANT_PERMISSIONS);
                if (defaultUri != null)
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, defaultUri);
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    // Pass
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        mDialog = builder.show();
        mDialog.setOwnerActivity(activity);
    }

    /**
     * Releases every persisted grant except the saved data folder URI and the trees whose document
     * id equals an entry of excludes; when no path was saved, only excludes protects grants.
     */
    public static void cleanupUriPermission(Context context, List<String> excludes) {
        String savedPath = DirGrantMan.loadDataDirPath(context);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            // 保存フォルダーのURI永続化は削除しない。
            if (uri.toString().equals(savedPath)) continue;

            String documentId;
            try {
                // This throws for URIs that are not trees, and such grants are kept rather than
                // released.
                documentId = DocumentsContract.getTreeDocumentId(permission.getUri());
            } catch (Exception e) {
                continue;
            }
            boolean excluded = false;
            for (String exclude : excludes) {
                if (documentId.equals(exclude)) {
                    excluded = true;
                    break;
                }
            }
            if (excluded) continue;

            // Both read and write are released together, matching the flags used when the grant
            // was taken.
            context.getContentResolver().releasePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
        }
    }

    /**
     * Takes the grant only when no persisted grant has the same URI string, so calling it again
     * with an already persisted URI is a no-op.
     */
    public static void takePersistableUriPermission(Context context, Uri uri) {
        boolean granted = false;
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            String persistedUri = permission.getUri().toString();
            if (persistedUri.equals(uri.toString())) granted = true;
        }

        // 既に永続化済みのURIなら取得しない
        if (!granted)
            context.getContentResolver().takePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
    }

}
