/*
 * Wraps a plain java.io.File, made canonical when it is built, behind the FileEx interface, and
 * passes nearly every query straight to that File. renameTo and moveTo swap the wrapped File only
 * after the rename succeeds, so later calls see the new location. isSystem chains four path
 * checks, and openOutputStream deletes the file before it opens a stream on it.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class RawFileEx extends FileEx {

    File    mFile;

    /**
     * Canonical resolution drops "." and ".." segments, so "/a/./b/../c" becomes "/a/c". If
     * resolution throws IOException, the path is kept as given, so the object can still be built.
     */
    RawFileEx(Context context, String path) {
        super(context);
        try {
            mFile = new File(path).getCanonicalFile();
        } catch (IOException e) {
            mFile = new File(path);
        }
    }

    @Override
    public boolean createFile() {
        try {
            return mFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean createDirectory() {
        return mFile.mkdir();
    }

    @Override
    public String getName() {
        return mFile.getName();
    }

    @Override
    public String getRealName() {
        return getName();
    }

    @Override
    public String getPath() {
        return mFile.getPath();
    }

    @Override
    public String getRawPath() {
        return mFile.getPath();
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public boolean delete() {
        return mFile.delete();
    }

    @Override
    public FileEx[] listFiles() {
        // The helper's null result is passed on unchanged. Each child gets a new RawFileEx, so its
        // path is made canonical again.
        File[] files = listFiles(mContext, mFile);
        if ( files == null ) return null;
        FileEx[] fileexes = new FileEx[files.length];
        for (int i = 0; i < files.length; i++) {
            fileexes[i] = new RawFileEx(mContext, files[i].getPath());
        }
        return fileexes;
    }

    @Override
    public boolean renameTo(String name) {
        // Builds a sibling path from the parent path and the new name, or uses the bare name when
        // there is no parent, e.g. parent "/roms" and "b.nes" give "/roms/b.nes". An existing
        // target is never overwritten. mFile changes only after a successful rename, so a failure
        // leaves the object on the old path. The new path is not made canonical.
        String path = getParentPath(mFile.getPath());
        if ( path != null ) {
            path += "/" + name;
        } else {
            path = name;
        }
        File newfile = new File(path);
        if ( newfile.exists() ) return false;
        if ( ! mFile.renameTo(newfile) ) return false;
        mFile = newfile;
        return true;
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return mFile.canWrite();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(mFile);
    }

    @Override
    public Uri getParentUri() {
        return Uri.fromFile(mFile.getParentFile());
    }

    @Override
    public FileEx getParent() {
        return  new RawFileEx(mContext, mFile.getParentFile().getPath());
    }

    @Override
    public boolean isSystem() {
        if ( isSystemDir(mFile) ) return true;      // Android OS dirs
        if ( isExclusiveDir(mFile) ) return true;   // Android Exclusive-use dirs
        if ( isSymbolicLink(mFile) ) return true;   // symbolic links
        if ( isHidden(mFile) ) return true;         // hidden files
        return false;
    }

    @Override
    public boolean moveTo(FileEx dstfile_) {
        File    dstfile = new File(dstfile_.getRawPath());
        if ( dstfile.exists() ) return false;
        if (  ! mFile.renameTo(dstfile) ) return false;
        mFile = dstfile;
        return true;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        // The delete result is ignored; the stream then writes a new file in its place.
        delete();
        return new FileOutputStream(mFile);
    }

    private boolean isSymbolicLink(File file) {
        // A path whose absolute and canonical forms differ counts as a link. A failure to resolve
        // is also counted as a link, so the file is reported as system.
        try {
            String path = file.getAbsolutePath();
            String canonicalPath = file.getCanonicalPath();
            return ! path.equals(canonicalPath);
        } catch (Exception error) {
            return true;
        }
    }

    private boolean isSystemDir(File file) {
        String[]    sys_dirs = {
                "/system",  "/data",    "/root",    "/proc",    "/dev",     "/sys",
                "/cache",   "/config",  "/sbin",    "/acct",    "/d",       "/etc",
                "/proc",    "/mnt",     "/preload", "/vendor"
        };

        try {
            String path = file.getAbsolutePath();
            // Exact match only: "/system" matches, "/system/app" does not.
            for (String dir: sys_dirs) {
                if ( path.equals(dir) ) return true;
            }
            return false;
        } catch (Exception error) {
            return true;
        }
    }

    private boolean isExclusiveDir(File file) {
        String[]    exc_dirs = {
                "/storage/emulated", "/storage/self"
        };

        try {
            String path = file.getAbsolutePath();
            // Only the shared storage roots match; children such as "/storage/emulated/0" do not.
            for (String dir: exc_dirs) {
                if ( path.equals(dir) ) return true;
            }
            return false;
        } catch (Exception error) {
            return true;
        }
    }

    private boolean isHidden(File file) {
        // Unix convention: a leading dot marks a hidden file or directory.
        String  filename = file.getName();
        if ( filename.startsWith(".") ) return true;
        return false;
    }

}
