// Stand-in for the system's documents provider of the shared storage
// (com.android.externalstorage.documents), which the host owns: a small provider of the
// documents protocol over a local folder (document and tree URIs, children, create, rename,
// delete, open). Document ids are "primary:" plus the path under the folder, as the app's tree
// URIs name them. The host (the test harness and the start) registers it.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";
    private static final String[] COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
    };

    private File mBase;

    @Override
    public boolean onCreate() {
        mBase = Environment.getExternalStorageDirectory();
        return true;
    }

    private File getFile(String documentId) throws FileNotFoundException {
        if (documentId == null || !documentId.startsWith(ROOT_ID + ":") || documentId.contains(".."))
            throw new FileNotFoundException(documentId);
        String path = documentId.substring(ROOT_ID.length() + 1);
        return path.isEmpty() ? mBase : new File(mBase, path);
    }

    private String getDocumentId(File file) {
        String path = file.getAbsolutePath().substring(mBase.getAbsolutePath().length());
        return ROOT_ID + ":" + (path.startsWith("/") ? path.substring(1) : path);
    }

    // A document of a tree must lie in that tree
    private File getFile(Uri uri) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String tree = DocumentsContract.getTreeDocumentId(uri);
            if (!id.equals(tree) && !id.startsWith(tree.endsWith(":") ? tree : tree + "/"))
                throw new SecurityException(id + " is not in " + tree);
        }
        return getFile(id);
    }

    private Uri getUri(Uri base, File file) {
        return DocumentsContract.isTreeUri(base)
                ? DocumentsContract.buildDocumentUriUsingTree(base, getDocumentId(file))
                : DocumentsContract.buildDocumentUri(AUTHORITY, getDocumentId(file));
    }

    private void addRow(MatrixCursor cursor, File file) {
        boolean dir = file.isDirectory();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(file));
        row.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : (type != null ? type : "application/octet-stream"));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, dir ? 0 : file.length());
    }

    /** A document, or with a last segment "children" the documents in it. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = getFile(uri);
            List<String> segments = uri.getPathSegments();
            if ("children".equals(segments.get(segments.size() - 1))) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) addRow(cursor, child);
                }
            } else if (file.exists()) {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            // no such document: no rows
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {Document.COLUMN_MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The documents protocol's create, rename and delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        try {
            File file = getFile(uri);
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                if (!made) throw new IllegalStateException("could not create " + created);
                out.putParcelable(DocumentsContract.EXTRA_URI, getUri(uri, created));
            } else if (DocumentsContract.METHOD_RENAME_DOCUMENT.equals(method)) {
                File renamed = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                if (renamed.exists() || !file.renameTo(renamed)) throw new IllegalStateException("could not rename " + file);
                out.putParcelable(DocumentsContract.EXTRA_URI, getUri(uri, renamed));
            } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                if (!delete(file)) throw new IllegalStateException("could not delete " + file);
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform's DocumentsProvider throws UnsupportedOperationException from insert,
        // delete and update. This stub instead returns null here and 0 from the two below, and it
        // extends plain ContentProvider, reading "children" from the path itself.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
