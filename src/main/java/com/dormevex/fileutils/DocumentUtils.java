/*
 * Wraps Storage Access Framework calls for an Android app: reading one column of a document's
 * metadata through the ContentResolver, opening the system directory picker, and taking or
 * releasing persisted read/write grants on chosen URIs. The query helpers run a one-column query
 * and read the first row. They fall back to null or a caller default on an empty row, a null value
 * or any exception, and the finally block hands the cursor to closeQuietly. The picker and both
 * permission methods share one read-and-write flag mask, so the grants they request, take and
 * release match.
 */
package com.dormevex.fileutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

public class DocumentUtils {

    /**
     * Read and write grant bits combined; the picker intent, the taking of a persisted grant and
     * its release all use this same mask.
     */
    private static int FLAG_GRANT_PERMISSIONS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    @SuppressWarnings("SameParameterValue")
    protected static String queryForString(Context context, Uri documentUri, String columnName) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(documentUri,
                    new String[]{columnName}, null, null, null);
            // A null cursor from query throws here and is caught below, giving null; only the
            // first row is ever read.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                final String result = cursor.getString(0);
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }
    @SuppressWarnings("SameParameterValue")
    protected static int queryForInt(Context context, Uri documentUri, String columnName, int defaultValue) {
        // The narrowing cast keeps the low 32 bits, so a stored 2147483648 comes back as
        // -2147483648, while the default passes through unchanged.
        return (int)queryForLong(context, documentUri, columnName, defaultValue);
    }
    @SuppressWarnings("SameParameterValue")
    protected static long queryForLong(Context context, Uri documentUri, String columnName, long defaultValue) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(documentUri,
                    new String[] { columnName }, null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                final long result = cursor.getLong(0);
                return result;
            } else {
                return defaultValue;
            }
        }
        catch (Exception e) {
            return defaultValue;
        }
        finally {
            closeQuietly(cursor);
        }
    }
    protected static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    public static boolean showDir(Activity activity, int requestCode, Uri dirUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(FLAG_GRANT_PERMISSIONS);
        if (dirUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dirUri);
        }

        // If nothing can handle the picker intent, the request is dropped, no result arrives for
        // requestCode, and false is returned.
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Takes the persistable permission only if it is not already held for this uri
    public static void takePersistableUriPermission(Context context, Uri uri) {
        List<UriPermission> uriPermissionList = context.getContentResolver().getPersistedUriPermissions();
        boolean alreadyHasPermission = false;
        for (UriPermission uriPermission : uriPermissionList) {
            // Matching is on the full string form, so only an exact textual match counts as
            // already held.
            if (uriPermission.getUri().toString().equals(uri.toString())) {
                alreadyHasPermission = true;
                break;
            }
        }

        if (!alreadyHasPermission) {
            context.getContentResolver().takePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
        }
    }
    public static void cleanupUriPermission(Context context, Uri uri) {
        // Uses the same flag mask as the take call, so both the read and the write grant are
        // dropped together.
        context.getContentResolver().releasePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
    }

}
