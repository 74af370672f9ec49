/*
 * Exposes the saved ROM lists read-only as a documents-style tree: a root, one directory per
 * supported emulator type, and files under each type. Each file comes from the type's ROM list,
 * then the favorites list, then the history list, and all three are reloaded through
 * RomListPreferences on each call. A URI's first path segment picks the type and its second holds
 * a file's document ID, which is the file's path. Writes are refused; the only change is an update
 * on "rescan", which sets RomListActivity's rescan flag.
 */
package com.dormevex.gameprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.dormevex.activity.RomListActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameProvider extends ContentProvider {
    private static final int    MATCH_ROOT = 1;
    private static final int    MATCH_ROOT_CHILDREN = 2;
    private static final int    MATCH_DIRS = 3;
    private static final int    MATCH_DIR_CHILDREN = 4;
    private static final int    MATCH_FILE = 5;

    private static final int    MATCH_RESCAN = 100;

    private static final String FILE_TYPE = "application/octet-stream";

    /**
     * Set in attachInfo; every match below depends on it.
     */
    private String mAuthority;
    private UriMatcher mMatcher;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        mAuthority = info.authority;
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI(mAuthority, null, MATCH_ROOT);
        mMatcher.addURI(mAuthority, "children", MATCH_ROOT_CHILDREN);
        mMatcher.addURI(mAuthority, "rescan", MATCH_RESCAN);
        mMatcher.addURI(mAuthority, "/*", MATCH_DIRS);
        mMatcher.addURI(mAuthority, "/*/children", MATCH_DIR_CHILDREN);
        mMatcher.addURI(mAuthority, "/*/*", MATCH_FILE);
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch ( mMatcher.match(uri) ) {
            case MATCH_ROOT:
                // The root is a single row with a null document ID.
                MatrixCursor    dc = new MatrixCursor(projection, 0);
                addRoot(dc, projection);
                return dc;
            case MATCH_ROOT_CHILDREN:
                return queryDirs(projection);
            case MATCH_RESCAN:
                // Rescan has no rows, so it falls through to return null.
                break;
            case MATCH_DIRS:
                int type = getRomType(uri);
                // Zero means the first segment is not a known type, or the type is not supported.
                if ( type == 0 ) return null;
                MatrixCursor mc = new MatrixCursor(projection, 0);
                addDir(mc, projection, EmuEngine.getTypeName(type));
                return mc;
            case MATCH_DIR_CHILDREN:
                return queryFiles(getRomType(uri), projection);
            case MATCH_FILE:
                // The second segment is the file path in decoded form, e.g.
                // ".../typeName/%2Froms%2Fa.nes" gives "/roms/a.nes", which is then looked up in
                // the stored lists.
                Uri fileUri = getUriFromRomList(getRomType(uri), getPath(uri));
                if ( fileUri == null ) return null;
                MatrixCursor fc = new MatrixCursor(projection, 0);
                addFile(fc, projection, FileEx.fromUri(getContext(), fileUri));
                return fc;
            default:
                break;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        int match = mMatcher.match(uri);
        switch ( match ) {
            case MATCH_ROOT:
                return DocumentsContract.Document.MIME_TYPE_DIR;
            case MATCH_DIRS:
                int type = getRomType(uri);
                if ( type == 0 ) return null;
                return DocumentsContract.Document.MIME_TYPE_DIR;
            case MATCH_FILE:
                if ( getUriFromRomList(getRomType(uri), getPath(uri)) == null ) {
                    return null;
                } else {
                    return FILE_TYPE;
                }
            default:
                break;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the rescan URI has an effect. It reports one updated row after the flag is set;
        // every other URI reports zero.
        switch ( mMatcher.match(uri) ) {
            case MATCH_RESCAN:
                break;
            default:
                return 0;
        }
        RomListActivity.setRescan(getContext(), true);
        return 1;
    }

    private Cursor queryDirs(String[] projection) {
        MatrixCursor mc = new MatrixCursor(projection, 0);
        // The supported types form a bit mask, and ROM_TYPES lines up by index with TYPE_NAMES.
        // For example, mask 5 with types {1,2,4} lists the first and third names.
        int types = EmuEngine.getSupportedRomType();
        for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
            if ((EmuEngine.ROM_TYPES[i] & types) != 0) {
                addDir(mc, projection, EmuEngine.TYPE_NAMES[i]);
            }
        }
        return mc;
    }

    private Uri getUriFromRomList(int type, String name) {
        // The lists are searched in a fixed order and the first match wins. Zero type or a missing
        // name returns null without loading anything.
        if ( type == 0 || name == null ) return null;
        Uri uri = getUri(type, name, RomListPreferences.loadRomList(getContext(), type));
        if ( uri != null ) return uri;
        uri = getUri(type, name, RomListPreferences.loadFavoritesList(getContext()));
        if ( uri != null ) return uri;
        uri = getUri(type, name, RomListPreferences.loadHistoryList(getContext()));
        if ( uri != null ) return uri;
        return null;
    }

    private Uri getUri(int type, String name, Map<FileEx,Integer> list) {
        Iterator<Map.Entry<FileEx,Integer>> iterator = list.entrySet().iterator();
        while ( iterator.hasNext() ) {
            Map.Entry<FileEx,Integer>   element = iterator.next();
            // An entry matches only if its stored type equals the requested type and its path
            // equals the name exactly.
            if ( element.getValue() != type ) continue;
            FileEx file = element.getKey();
            if ( name.equals(file.getPath()) ) return file.getUri();
        }
        return null;
    }

    private Cursor queryFiles(int type, String[] projection) {
        // Every entry of the type's own ROM list is added, with no type filter. Favorites and
        // history are shared lists, so their entries are filtered by type and skipped if already
        // listed; listedFiles relies on FileEx equality for this. Files that no longer exist are
        // dropped by addFile.
        if ( type == 0 ) return null;
        Map<FileEx, Integer>    files = RomListPreferences.loadRomList(getContext(), type);
        ArrayList<FileEx>       listedFiles = new ArrayList<FileEx>(files.keySet());
        MatrixCursor    mc = new MatrixCursor(projection, 0);
        Iterator<Map.Entry<FileEx,Integer>> iterator = files.entrySet().iterator();
        while ( iterator.hasNext() ) {
            Map.Entry<FileEx,Integer>   element = iterator.next();
            addFile(mc, projection, element.getKey());
        }
        iterator = RomListPreferences.loadFavoritesList(getContext()).entrySet().iterator();
        while ( iterator.hasNext() ) {
            Map.Entry<FileEx,Integer>   element = iterator.next();
            if ( element.getValue() != type ) continue;
            if ( ! listedFiles.contains(element.getKey()) ) {
                addFile(mc, projection, element.getKey());
                listedFiles.add(element.getKey());
            }
        }
        iterator = RomListPreferences.loadHistoryList(getContext()).entrySet().iterator();
        while ( iterator.hasNext() ) {
            Map.Entry<FileEx,Integer>   element = iterator.next();
            if ( element.getValue() != type ) continue;
            if ( ! listedFiles.contains(element.getKey()) ) {
                addFile(mc, projection, element.getKey());
            }
        }
        return mc;
    }

    private String getPath(Uri uri) {
        // Returns the second path segment, or null when there is only one segment or none.
        List<String>    path = uri.getPathSegments();
        if ( path.size() <= 1 ) return null;
        return path.get(1);
    }

    private int getRomType(Uri uri) {
        // Maps the first path segment back to its numeric type. Zero is the "no type" value that
        // every caller checks.
        List<String>    path = uri.getPathSegments();
        if ( path.size() == 0 ) return 0;
        for (int i = 0; i < EmuEngine.TYPE_NAMES.length; i++) {
            if ( EmuEngine.TYPE_NAMES[i].equals(path.get(0)) ) {
                int realtype = EmuEngine.ROM_TYPES[i];
                if ( EmuEngine.isSupportedRomType(realtype) ) return realtype;
                return 0;
            }
        }
        return 0;
    }

    private void addFile(MatrixCursor mc, String[] prj, FileEx file) {
        // Missing files get no row at all, so a listing can hold fewer rows than the lists have
        // entries.
        if ( ! file.exists() ) return;

        MatrixCursor.RowBuilder row = mc.newRow();
        // Only these four projection columns are filled; any other requested column stays unset in
        // the row.
        for (String str : prj) {
            if ( str.equals(Document.COLUMN_MIME_TYPE) ) {
                row.add(str, FILE_TYPE);
            } else if ( str.equals(Document.COLUMN_DOCUMENT_ID) ) {
                // The document ID is the file path, the same value getUri compares against when a
                // file URI is resolved.
                row.add(str, file.getPath());
            } else if ( str.equals(Document.COLUMN_SIZE) ) {
                row.add(str, file.length());
            } else if ( str.equals(Document.COLUMN_LAST_MODIFIED) ) {
                row.add(str, file.lastModified());
            }
        }
    }

    private void addDir(MatrixCursor mc, String[] prj, String type_name) {
        MatrixCursor.RowBuilder row = mc.newRow();
        for (String str : prj) {
            if ( str.equals(Document.COLUMN_MIME_TYPE) ) {
                row.add(str, DocumentsContract.Document.MIME_TYPE_DIR);
            } else if ( str.equals(Document.COLUMN_DOCUMENT_ID) ) {
                // The type name serves as the document ID, and getRomType turns it back into a
                // type.
                row.add(str, type_name);
            } else if ( str.equals(Document.COLUMN_SIZE) ) {
                row.add(str, 0);
            } else if ( str.equals(Document.COLUMN_LAST_MODIFIED) ) {
                row.add(str, 0);
            }
        }
    }

    private void addRoot(MatrixCursor mc, String[] prj) {
        MatrixCursor.RowBuilder row = mc.newRow();
        for (String str : prj) {
            if ( str.equals(Document.COLUMN_MIME_TYPE) ) {
                row.add(str, DocumentsContract.Document.MIME_TYPE_DIR);
            } else if ( str.equals(Document.COLUMN_DOCUMENT_ID) ) {
                row.add(str, null);
            } else if ( str.equals(Document.COLUMN_SIZE) ) {
                row.add(str, 0);
            } else if ( str.equals(Document.COLUMN_LAST_MODIFIED) ) {
                row.add(str, 0);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only files found in one of the lists can be opened. Any mode containing "w", such as
        // "rw" or "wt", returns null, so access is read-only.
        Uri fileUri = getUriFromRomList(getRomType(uri), getPath(uri));
        if ( fileUri == null ) return null;
        if ( mode.indexOf("w") != -1 ) return null;
        return FileEx.fromUri(getContext(), fileUri).openFileDescriptor(mode);
    }

}
