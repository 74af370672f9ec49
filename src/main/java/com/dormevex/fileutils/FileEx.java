/*
 * Abstract file model over plain paths, Storage Access Framework documents and a game content
 * provider, with static factories that choose a subclass from the string's scheme prefix.
 * Subclasses supply metadata through the abstract methods; the shared code here relies only on
 * getUri, getName, getPath, isDirectory, length, createFile and delete. Stream opening goes
 * through the content resolver with getUri, and openOutputStream calls createFile first so the
 * target exists before writing. copyFile streams between any two instances and deletes the
 * destination on failure. Path helpers split document IDs and paths on '/' and ':'; equality,
 * hashing and ordering all use the URI string.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class FileEx implements Comparable<FileEx> {
    private static final String SCHEME_CONTENT = "content://";
    private static final String SCHEME_FILE = "file://";
    private static final String SCHEME_SMB = "smb://";

    private static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY =
            "com.android.externalstorage.documents";

    /**
     * True only for the external storage provider's authority; a URI without an authority makes
     * the equals call throw.
     */
    private static boolean isDocumentProviderUri(Uri documentUri) {
        String authority = documentUri.getAuthority();
        String target = EXTERNAL_STORAGE_PROVIDER_AUTHORITY;
        if (authority.equals(target)) {
            return true;
        }
        return false;
    }

    public static FileEx fromPath(Context context, String path) {
        if (path.startsWith(SCHEME_FILE)) {
            return new RawFileEx(context, Uri.decode(path.substring(7)));
        } else if (path.startsWith(SCHEME_CONTENT)) {
            return new DocFileEx(context, path);
        } else {
            return new RawFileEx(context, path);
        }
    }

    public static FileEx fromUri(Context context, Uri uri) {
        return fromPath(context, uri.toString());
    }

    public static FileEx fromUriWithChildPath(Context context, Uri uri, String childPath) {
        // Adds a leading slash only if missing, so "a/b" and "/a/b" both become "/a/b".
        return fromUriWithAppendPath(context, uri, !childPath.startsWith("/") ? ("/" + childPath) : childPath);
    }

    /**
     * appendPath is joined as raw text; for content URIs DocFileEx appends it to the document ID,
     * otherwise to the decoded or parsed path.
     */
    public static FileEx fromUriWithAppendPath(Context context, Uri uri, String appendPath) {
        String path = uri.toString();
        if (path.startsWith(SCHEME_FILE)) {
            return new RawFileEx(context, Uri.decode(path.substring(7)) + appendPath);
        } else if (path.startsWith(SCHEME_CONTENT)) {
            return new DocFileEx(context, uri, appendPath);
        } else {
            return new RawFileEx(context, uri.getPath() + appendPath);
        }
    }

    public static FileEx fromGameProvider(Context context, String authority) {
        return new GameFileEx(context, authority);
    }

    public static FileEx fromGameProviderPath(Context context, String authority, String basePath, String childName) {
        return new GameFileEx(context, authority, basePath, childName);
    }

    public static boolean copyFile(FileEx src, FileEx dst) {
        return copyFile(src, dst, null, null, null);
    }

    public static boolean copyFile(FileEx src, FileEx dst, CancellationSignal signal) {
        return copyFile(src, dst, signal, null, null);
    }

    /**
     * Opening dst truncates or creates it before anything is read. A source reporting length 0
     * counts as success without copying. On API 29+ with two file streams, FileUtils.copy does the
     * work; otherwise a 1 MiB buffer loop checks cancellation between chunks and reports
     * cumulative bytes to listener, leaving executor unused. Any exception, cancellation or empty
     * copy leads to dst.delete().
     */
    public static boolean copyFile(FileEx src, FileEx dst, CancellationSignal signal, Executor executor, FileUtils.ProgressListener listener) {
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = src.openInputStream();
            out = dst.openOutputStream();

            if (src.length() == 0) {
                // empty source: the opened output is already the result
                success = true;
            } else if (Build.VERSION.SDK_INT >= 29
                    && in instanceof FileInputStream && out instanceof FileOutputStream) {
                // FileUtils.copy returns the byte count; since the source is nonempty here, 0
                // means nothing was copied and the copy fails.
                long ret = FileUtils.copy(in, out, 
                        signal, executor, listener);
                if (ret > 0) {
                    success = true;
                }
            } else {
                long value = 0;
                long total = 0;
                boolean canceled = false;
                byte[] buf = new byte[1024 * 1024];

                while (true) {
                    value = in.read(buf);
                    if (-1 == value) {
                        break;
                    }
                    if (signal != null) {
                        if (signal.isCanceled()) {
                            canceled = true;
                            break;
                        }
                    }
                    // read returns at most 1,048,576, so the int cast keeps the value.
                    out.write(buf, 0, (int) value);
                    total += value;
                    if (listener != null) {
                        listener.onProgress(total);
                    }
                }
                success = !canceled;
            }
        } catch (Exception e) {
        } finally {
            // Output is closed before input; errors from either close are ignored and do not
            // change success.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Removes a partial or truncated destination, including when opening a stream threw.
        if (!success) {
            dst.delete();
        }
        return success;
    }

    protected FileEx(Context context) {
        mContext = context;
    }

    public abstract String getName();
    public abstract String getRealName();
    public abstract boolean renameTo(String name);
    public abstract boolean exists();
    public abstract String getPath();
    public abstract String getRawPath();
    public abstract long lastModified();
    public abstract long length();
    public abstract boolean isSystem();
    public abstract boolean delete();
    public abstract boolean isDirectory();
    public abstract FileEx[] listFiles();
    public abstract Uri getUri();
    public abstract Uri getParentUri();
    public abstract FileEx getParent();
    public abstract boolean canRead();
    public abstract boolean canWrite();
    public abstract boolean createFile();
    public abstract boolean createDirectory();
    public abstract boolean moveTo(FileEx to);


    public int compareTo(FileEx other) {
        // Orders by full URI string, so the same file reached through differently written URIs
        // compares and hashes as different.
        return getUri().toString().compareTo(other.getUri().toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileEx && getUri().toString().equals(((FileEx) other).getUri().toString());
    }

    @Override
    public int hashCode() {
        return getUri().toString().hashCode();
    }

    public String getDisplayName() {
        String name = getName();
        if (!isDirectory()) {
            int index = name.lastIndexOf(".");
            // The extension is dropped only when the last dot is past index 1: "ab.txt" gives
            // "ab", while "a.txt" and ".bashrc" stay whole.
            if (index > 1) {
                name = name.substring(0, index);
            }
        }
        return name;
    }

    public String getExt() {
        String name = getName();
        String ext = "";
        if (isDirectory()) {
            ext = "";
        } else {
            int index = name.lastIndexOf(".");
            // The returned extension keeps its dot, e.g. "a.txt" gives ".txt"; a leading-dot name
            // such as ".bashrc" gives "".
            if (index > 0) {
                ext = name.substring(index);
            }
        }
        return ext;
    }

    public String getParentDir() {
        String path = getPath();
        return getParentPath(path);
    }

    // utils

    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf('/');
        // ignore slash at last
        if (index == path.length() - 1) {
            String temp = path.substring(0, path.length() - 1);
            index = temp.lastIndexOf('/');
        }
        if (index == -1) {
            int index2 = path.indexOf(":");
            if (index2 == path.length() - 1) {
                return null;
            }
            return path.substring(0, index2 + 1);
        } else {
            return path.substring(0, index);
        }
    }

    /**
     * Traces: "root:Music/a.mp3/" gives "a.mp3"; "root:Music" gives "Music"; "root:" is returned
     * unchanged.
     */
    protected static String getNameFromPath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf('/');
        if (index == -1) {
            int index2 = path.lastIndexOf(":");
            if (index2 == path.length() - 1) {
                return path;
            }
            return path.substring(index2 + 1);
        } else {
            return path.substring(index + 1, path.length());
        }
    }

    /**
     * Context supplied at construction; every content resolver call and DocumentUtils query goes
     * through it.
     */
    protected Context mContext;

    // for SAF

    public static String getTreeDocumentId(FileEx file) {
        // Null when the URI carries no tree document ID, since getTreeDocumentId throws then.
        try {
            return DocumentsContract.getTreeDocumentId(file.getUri());
        } catch (Exception e) {
        }
        return null;
    }

    public static File[] listFiles(Context context, File file) {
        // A file with no parent (the root) lists only "/sdcard" and "/storage". On API 30+,
        // "/storage" lists volume directories from StorageManager instead of the file system;
        // other paths use File.listFiles, which can return null.
        if (file.getParent() == null) {
            File[] dir = new File[2];
            dir[0] = new File("/sdcard");
            dir[1] = new File("/storage");
            return dir;
        } else {
            if (Build.VERSION.SDK_INT >= 30) {
                if ("/storage".equals(file.getPath())) {
                    return getExternalRootDirs(context);
                } else {
                    return file.listFiles();
                }
            } else {
                return file.listFiles();
            }
        }
    }

    private static File[] getExternalRootDirs(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        List<File> roots = new ArrayList();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = sm.getStorageVolumes();
        for (int i = 0; i < volumes.size(); ++i) {
            StorageVolume volume = volumes.get(i);
            // The primary volume is skipped, and volumes whose getDirectory is null are left out.
            if (volume.isPrimary()) {
                continue;
            }
            File file = volume.getDirectory();
            if (file != null) {
                roots.add(file);
            }
        }
        File[] result = new File[roots.size()];
        roots.toArray(result);
        return result;
    }

    // stream

    public InputStream openInputStream() throws FileNotFoundException {
        // Works for every subclass because the content resolver opens both file and content URIs.
        return mContext.getContentResolver().openInputStream(getUri());
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        // createFile's result is ignored, since it returns false for a file that already exists;
        // mode "wt" truncates existing content.
        createFile();
        return mContext.getContentResolver().openOutputStream(getUri(), "wt");
    }

    public ParcelFileDescriptor openFileDescriptor(String mode) throws FileNotFoundException {
        // Only the write-only modes create the file first; "rw" and read modes open the URI as it
        // is.
        if (mode.equals("w") || mode.equals("wt")) {
            createFile();
        }
        return mContext.getContentResolver().openFileDescriptor(getUri(), mode);
    }

}
