/*
 * Wraps a Storage Access Framework document URI as a FileEx, answering every question through
 * DocumentsContract calls and DocumentUtils column queries on the content resolver. The
 * constructors turn a tree or document URI into a document URI inside the tree, optionally
 * appending a child path to the document ID; mUri is the state all other methods read. listFiles
 * fills each child's type, size and modification time from a single query so later calls can skip
 * queries, except on the external storage provider, where size and time are always queried again.
 * createFile, renameTo and getParentUri find the parent by trimming the document ID text with
 * getParentPath.
 */
package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class DocFileEx extends FileEx {
    /**
     * Authority of Android's external storage documents provider; isExternalStorageAuthority
     * compares against it to set mLocalStorage.
     */
    static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY =
            "com.android.externalstorage.documents";

    Uri mUri;
    /**
     * Cached MIME type; null means not fetched yet, so isDirectory queries once and keeps the
     * answer for the object's lifetime.
     */
    String mType = null;
    /**
     * Size copied from a listFiles row; 0 means unknown and makes length() query the provider.
     */
    long mLength = 0;
    long mLastModified = 0;

    /**
     * True when mUri belongs to the external storage provider; length() and lastModified() then
     * ignore cached values and always query.
     */
    boolean mLocalStorage;

    protected DocFileEx(Context context, Uri uri, String childPath) {
        super(context);
        mUri = createDocumentUri(uri, childPath);
        mLocalStorage = isExternalStorageAuthority(mUri);
    }

    protected DocFileEx(Context context, Uri uri) {
        super(context);
        mUri = createDocumentUri(uri, null);
        mLocalStorage = isExternalStorageAuthority(mUri);
    }

    protected DocFileEx(Context context, String location) {
        super(context);
        mUri = createDocumentUri(Uri.parse(location), null);
        mLocalStorage = isExternalStorageAuthority(mUri);
    }

    /**
     * With no childPath, the result addresses the document itself, or the tree's root document for
     * a plain tree URI. A childPath is appended as raw text to the ID, e.g. ID "root:Music" plus
     * "/a.mp3" gives "root:Music/a.mp3". If any DocumentsContract call throws, the input URI is
     * returned, or its string with childPath appended.
     */
    private Uri createDocumentUri(Uri docTreeUri, String childPath) {
        if (childPath == null) {
            try {
                // A tree URI without a document part is not a document URI, so the tree's own
                // document ID is used instead.
                if (!DocumentsContract.isDocumentUri(mContext, docTreeUri)) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                            docTreeUri, DocumentsContract.getTreeDocumentId(docTreeUri));
                } else {
                    return DocumentsContract.buildDocumentUriUsingTree(
                            docTreeUri, DocumentsContract.getDocumentId(docTreeUri));
                }
            } catch (Exception e) {
            }
            return docTreeUri;
        } else {
            try {
                if (!DocumentsContract.isDocumentUri(mContext, docTreeUri)) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                            docTreeUri, DocumentsContract.getTreeDocumentId(docTreeUri) + childPath);
                } else {
                    return DocumentsContract.buildDocumentUriUsingTree(
                            docTreeUri, DocumentsContract.getDocumentId(docTreeUri) + childPath);
                }
            } catch (Exception e) {
            }
            return Uri.parse(docTreeUri.toString() + childPath);
        }
    }

    /**
     * Requires a URI with an authority; getAuthority returns null otherwise and the equals call
     * throws.
     */
    private boolean isExternalStorageAuthority(Uri documentUri) {
        String authority = documentUri.getAuthority();
        String target = EXTERNAL_STORAGE_PROVIDER_AUTHORITY;
        if (authority.equals(target)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean createFile() {
        return createFile(null);
    }

    @Override
    public boolean createDirectory() {
        return createFile(DocumentsContract.Document.MIME_TYPE_DIR);
    }

    @Override
    public String getName() {
        // The name is cut from the document ID text, not asked from the provider:
        // "root:Music/a.mp3" gives "a.mp3", and a bare root ID "root:" is returned whole.
        return getNameFromPath(getPath());
    }

    @Override
    public String getRealName() {
        // Asks the provider for its display name, which can differ from the ID-derived getName().
        return DocumentUtils.queryForString(mContext, mUri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public String getPath() {
        // getDocumentId throws when mUri is not a document URI; the URI path is used then.
        try {
            String docId = DocumentsContract.getDocumentId(mUri);
            return docId;
        } catch (Exception e) {
            return mUri.getPath();
        }
    }

    @Override
    public String getRawPath() {
        return mUri.toString();
    }

    @Override
    public boolean exists() {
        return exists(mUri);
    }

    @Override
    public boolean isDirectory() {
        if (mType == null) {
            mType = getRawType(mUri);
        }
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mType);
    }

    @Override
    public long lastModified() {
        // Cached time is trusted only off local storage and when nonzero, so a zero from the
        // listing row still triggers a query.
        if (mLocalStorage || mLastModified == 0) {
            return DocumentUtils.queryForLong(mContext, mUri, DocumentsContract.Document.COLUMN_LAST_MODIFIED, 0);
        } else {
            return mLastModified;
        }
    }

    @Override
    public long length() {
        if (mLocalStorage || mLength == 0) {
            return DocumentUtils.queryForLong(mContext, mUri, DocumentsContract.Document.COLUMN_SIZE, 0);
        } else {
            return mLength;
        }
    }

    @Override
    public boolean delete() {
        try {
            // Providers may report failure by throwing; every exception becomes false.
            boolean result = DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
            return result;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public FileEx[] listFiles() {
        ContentResolver resolver = mContext.getContentResolver();
        // Children are listed from this document's own ID, so any folder inside the tree can be
        // listed. This call sits outside the try, so a non-document URI makes its exception reach
        // the caller.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mUri,
                DocumentsContract.getDocumentId(mUri));
        List<DocFileEx> resultList = new ArrayList<DocFileEx>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(childrenUri,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                    null, null, null);
            // Any exception, including a null cursor, ends the loop; children already read are
            // still returned.
            while (cursor.moveToNext()) {
                // Columns are read by position, matching the projection order above.
                String docId = cursor.getString(0);
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(mUri, docId);
                DocFileEx child = new DocFileEx(mContext, uri);
                child.mType = cursor.getString(1);
                child.mLength = cursor.getLong(2);
                child.mLastModified = cursor.getLong(3);
                resultList.add(child);
            }
        } catch (Exception e) {
        } finally {
            DocumentUtils.closeQuietly(cursor);
        }
        FileEx[] result = new FileEx[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    @Override
    public boolean renameTo(String name) {
        // A sibling ID is built as parent + "/" + name, e.g. "root:Music" and "b.mp3" give
        // "root:Music/b.mp3"; if a row exists there, the rename is refused.
        String parent = getParentId();
        if (exists(DocumentsContract.buildDocumentUriUsingTree(mUri, parent + "/" + name))) {
            // document already exists
            return false;
        }
        try {
            Uri uchanged = DocumentsContract.renameDocument(mContext.getContentResolver(), mUri, name);
            if (uchanged == null) {
                return false;
            }
            // The provider may hand back a different URI; storing it keeps later calls on the
            // renamed document. Cached type, size and time are left unchanged.
            mUri = uchanged;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean moveTo(FileEx to) {
        return false;
    }

    @Override
    public boolean canRead() {
        Context context = mContext;
        Uri uri = mUri;
        // Needs a granted read URI permission and a nonempty MIME type, which exists only when the
        // provider returns a row.
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String type = getRawType(uri);
        return type != null && type.length() != 0;
    }

    @Override
    public boolean canWrite() {
        Context context = mContext;
        Uri uri = mUri;
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String type = getRawType(uri);
        boolean supportsWrite = false;
        if (type != null && type.length() != 0) {
            // Any one of three flags counts as writable: delete support, create support on a
            // directory, or write support on a typed document.
            int flags = DocumentUtils.queryForInt(mContext, mUri, DocumentsContract.Document.COLUMN_FLAGS, 0);
            if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
                // Supports delete, can be writable
                supportsWrite = true;
            } else if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)
                            && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
                // Only directory with create support
                supportsWrite = true;
            } else if (!TextUtils.isEmpty(type)
                            && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
                // Or it's writable and has a type
                supportsWrite = true;
            }

        }
        return supportsWrite;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public Uri getParentUri() {
        try {
            String parent = getParentId();
            // Parent ID comes from trimming the last segment of this document's ID text;
            // exceptions make the result null.
            return DocumentsContract.buildDocumentUriUsingTree(mUri, parent);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public FileEx getParent() {
        try {
            // Any exception while wrapping the parent URI yields null.
            return new DocFileEx(mContext, getParentUri());
        } catch (Exception e) {
        }
        return null;
    }

    private boolean exists(Uri uri) {
        // A document exists when the provider returns a row with its ID for the URI.
        return DocumentUtils.queryForString(mContext, uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    /**
     * Creates a document named after the last ID segment inside the parent ID; type null is passed
     * by createFile and the directory MIME type by createDirectory. Returns false if the document
     * already exists. The returned URI is only tested for null and is not stored in mUri.
     */
    private boolean createFile(String type) {
        if (exists()) {
            return false;
        }
        String name = getName();
        String parent = getParentId();
        Uri destUri = DocumentsContract.buildDocumentUriUsingTree(mUri, parent);
        Uri created = null;
        try {
            created = DocumentsContract.createDocument(mContext.getContentResolver(),
                    destUri,
                    type,
                    name);
        } catch (Exception e) {
        }
        return created != null;
    }

    /**
     * Null when mUri is not a document URI, since getDocumentId throws then.
     */
    private String getParentId() {
        try {
            String docId = DocumentsContract.getDocumentId(mUri);
            return getParentPath(docId);
        } catch (Exception e) {
        }
        return null;
    }

    private String getRawType(Uri uri) {
        return DocumentUtils.queryForString(mContext, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
    }
}
