package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

class GameFileEx extends FileEx {
    private static final String URI_FORMAT = "content://%1$s.gameprovider/";

    Uri mUri;
    /**
     * Size from a listing row; 0 means unknown, and length() then queries the provider.
     */
    long mSize;
    long mLastModified;

    protected GameFileEx(Context context, Uri uri, long length, long lastModified) {
        super(context);
        mUri = uri;
        mSize = length;
        mLastModified = lastModified;
    }

    protected GameFileEx(Context context, Uri uri) {
        super(context);
        mUri = uri;
    }

    protected GameFileEx(Context context, String authority) {
        super(context);
        mUri = Uri.parse(getProvider(authority));
    }

    protected GameFileEx(Context context, String authority, String basePath, String childName) {
        super(context);
        if (childName == null) {
            mUri = Uri.parse(getProvider(authority) + basePath);
        } else {
            // childName is percent-encoded so its slashes stay inside one segment, e.g. basePath
            // "saves" and "a b" give ".../saves/a%20b".
            mUri = Uri.parse(getProvider(authority) + basePath + "/" + Uri.encode(childName));
        }
    }

    @Override
    public String getName() {
        String path = getPath();
        if (path == null) {
            return null;
        }
        return getNameFromPath(path);
    }

    @Override
    public String getRealName() {
        return getName();
    }

    @Override
    public String getPath() {
        // A single segment is returned as is; with more, only the second segment is used, e.g.
        // "/saves/slot1/x" gives "slot1". Segments come back decoded.
        List<String> paths = mUri.getPathSegments();
        if (paths.size() > 0) {
            if (paths.size() == 1) {
                return paths.get(0);
            } else {

                return paths.get(1);
            }
        } else {
            return null;
        }
    }

    @Override
    public String getRawPath() {
        return mUri.toString();
    }

    @Override
    public boolean exists() {
        // No caching here: each call queries the MIME type column, and a row with a type means the
        // document exists.
        String type = getRawType();
        return type != null;
    }

    @Override
    public boolean isDirectory() {
        String type = getRawType();
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(type);
    }

    @Override
    public long lastModified() {
        // A nonzero time from listFiles avoids a query; 0 falls through to the provider.
        if (mLastModified != 0) {
            return mLastModified;
        }
        return DocumentUtils.queryForLong(mContext, mUri, DocumentsContract.Document.COLUMN_LAST_MODIFIED, 0);
    }

    @Override
    public long length() {
        if (mSize != 0) {
            return mSize;
        }
        return DocumentUtils.queryForLong(mContext, mUri, DocumentsContract.Document.COLUMN_SIZE, 0);
    }

    @Override
    public FileEx[] listFiles() {
        ContentResolver resolver = mContext.getContentResolver();
        List<GameFileEx> resultList = new ArrayList<GameFileEx>();
        // The listing URI is this URI plus "children", e.g. ".../saves" becomes
        // ".../saves/children".
        Uri childrenUri = mUri.buildUpon().appendPath("children").build();
        Cursor cursor = null;
        try {
            cursor = resolver.query(childrenUri,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                    null, null, null);
            while (cursor.moveToNext()) {
                // Columns are found by name, so the provider's column order does not matter.
                String docId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                Uri uri = mUri.buildUpon().appendPath(docId).build();
                long length = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
                long lastModified = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
                GameFileEx child = new GameFileEx(mContext, uri, length, lastModified);
                resultList.add(child);
            }
        } catch (Exception e) {
            // Any failure, including a null cursor, returns null rather than partial results;
            // finally still closes the cursor.
            return null;
        } finally {
            DocumentUtils.closeQuietly(cursor);
        }
        FileEx[] result = new FileEx[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    @Override
    public boolean canRead() {
        String type = getRawType();
        return type != null;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    private static String getProvider(String authority) {
        // Builds the provider base URI string, always ending in "/", from URI_FORMAT.
        return String.format(URI_FORMAT, authority);
    }

    private String getRawType() {
        // Null when the provider returns no row or no type for mUri.
        return DocumentUtils.queryForString(mContext, mUri, DocumentsContract.Document.COLUMN_MIME_TYPE);
    }

    // not supported methods

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean createFile() {
        return false;
    }

    @Override
    public boolean createDirectory() {
        return false;
    }

    @Override
    public Uri getParentUri() {
        return null;
    }

    @Override
    public FileEx getParent() {
        return null;
    }

    @Override
    public boolean renameTo(String name) {
        return false;
    }

    @Override
    public boolean moveTo(FileEx to) {
        return false;
    }

}
