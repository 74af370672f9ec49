/*
 * Caches decoded image files in memory keyed by path, decoding them unscaled as RGB_565 and
 * reshaping each by the current type before storing it. Evicted bitmaps are dropped from the map
 * without being recycled.
 */
package com.dormevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.dormevex.fileutils.FileEx;

public class BitmapCache extends LruCache<String, Bitmap> {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ROUND = 1;
    public static final int TYPE_SQUARE = 2;

    int mBitmapType = TYPE_NORMAL;
    Context mContext;
    BitmapFactory.Options mOptions = new BitmapFactory.Options();
    Bitmap mBlankBitmap;

    public BitmapCache(Context context){
        // With no sizeOf override, 256 is a count of entries, not bytes.
        super(256);
        mContext = context;
        mOptions.inScaled = false;
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mBlankBitmap = BitmapUtils.createBlankBitmap(1, 1);
    }

    public void setType(int bitmapType){
        mBitmapType = bitmapType;
        // Clearing makes every bitmap loaded afterwards follow the new type.
        clear();
    }

    public Bitmap getBlankBitmap(){
        return mBlankBitmap;
    }

    public boolean isCached(FileEx f){
        // Unlike the getters, this one needs a non-null f.
        return get(getKeyName(f)) != null;
    }

    public Bitmap getCachedBitmap(FileEx f){
        if(f == null) return null;
        return get(getKeyName(f));
    }

    public Bitmap getBitmap(FileEx f){
        if(f == null) return null;

        Bitmap src;
        src = get(getKeyName(f));
        if(src != null) return src; //already loaded
        if(!f.exists()) return null;
        src = BitmapUtils.loadBitmap(mContext, f, mOptions);
        // Failures are not cached, so the next call tries to decode the file again.
        if(src == null) return null; //Failed to load

        Bitmap output = null;
        switch(mBitmapType){
            case TYPE_NORMAL:
                output = src;
                break;
            case TYPE_ROUND:
                output = BitmapUtils.getCroppedBitmap(src);
                // The rounded copy is a new bitmap, so the decoded source is freed.
                src.recycle();
                break;
            case TYPE_SQUARE:
                output = BitmapUtils.getSquareBitmap(src);
                // A square source comes back as itself, and stays.
                if (output != src) src.recycle();
                break;
        }
        put(getKeyName(f), output);

        return output;
    }

    public void clear(){
        evictAll();
    }

    public void update(FileEx f){
        // Drops the cached copy and decodes the file again, picking up changes on disk.
        remove(f);
        getBitmap(f);
    }

    public void remove(FileEx f){
        remove(getKeyName(f));
    }

    private String getKeyName(FileEx f){
        return f.getPath();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        //NOP
    }
}
