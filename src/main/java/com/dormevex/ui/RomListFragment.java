/*
 * Wraps a single GridView that serves as both the one-column list and the auto-fit grid, and an
 * adapter that reads items straight from a shared RomInfo. init must run after onCreateView, since
 * setViewType touches mGridView and mBitmapCache. A reload goes releaseAdapter, then
 * loadContentList (with sortItems or buildSectionIndex if wanted), then updateView to attach the
 * adapter again. While rows are drawn, getView queues each item still missing its sub-info or
 * picture on the AsyncLoadTask. Each finished task refreshes the adapter so the row is drawn again
 * with the new data.
 */
package com.dormevex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.AsyncLoadTask;
import com.dormevex.utils.BitmapCache;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.TextFormatter;

import java.util.HashSet;
import java.util.Set;

/**
 * The ROM library's list. View types are the entries of R.array.title_array_view_type: 0 list,
 * 1 list with pictures, 2 grid, 3 grid with pictures. Sizes, last-played days and the auto-state
 * pictures are read in the background, and only with data access.
 */
public class RomListFragment extends Fragment {
    private GridView mGridView;
    private RomAdapter mAdapter;
    /**
     * Holds the current items, search word and section indexer; loadContentList fills it and the
     * adapter reads from it on every call.
     */
    private final RomInfo mRomInfo = new RomInfo();
    private BitmapCache mBitmapCache;
    private AsyncLoadTask mLoadTask;
    /**
     * Items already posted to mLoadTask; an entry stays after its task ends, so an item equal to
     * one in here is not posted again until setViewType or releaseAdapter clears the set.
     */
    private final Set<RomInfo.Item> mLoading = new HashSet<RomInfo.Item>();
    /**
     * One lazily made dot per entry of EmuEngine.ROM_TYPES, at the same index, coloured with that
     * ROM type's theme colour.
     */
    private final Bitmap[] mCircleBitmaps = new Bitmap[EmuEngine.ROM_TYPES.length];
    private float mDensity = 1.0f;
    /**
     * Index into R.array.title_array_view_type; values 2 and up are grid layouts, and odd values
     * show pictures.
     */
    private int mViewType = 0;
    /**
     * When false, getView neither looks up pictures nor queues loads, so rows show only the name,
     * the dot and the directory.
     */
    private boolean mDataAccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with no layout; the column count and width depend on the view type and are
        // set in setViewType.
        mGridView = new GridView(inflater.getContext());
        mGridView.setFastScrollEnabled(true);
        return mGridView;
    }

    /**
     * Must run after onCreateView, since setViewType below uses mGridView; density scales the
     * column width and the dot bitmaps.
     */
    public void init(float density, int viewType, boolean dataAccess) {
        Context context = requireContext();
        mDensity = density;
        mBitmapCache = new BitmapCache(context);
        mLoadTask = new AsyncLoadTask(context, 2);
        mAdapter = new RomAdapter();
        setViewType(viewType, dataAccess);
    }

    public void uninit() {
        if (mLoadTask != null) {
            mLoadTask.destroy();
        }
        if (mBitmapCache != null) {
            mBitmapCache.clear();
        }
    }

    public void setViewType(int viewType, boolean dataAccess) {
        mViewType = viewType;
        mDataAccess = dataAccess;
        // Types 2 and 3 use an auto-fit grid, types 0 and 1 a single column; for example, density
        // 2.0 gives 240-pixel columns.
        boolean grid = viewType >= 2;
        mGridView.setNumColumns(grid ? GridView.AUTO_FIT : 1);
        mGridView.setColumnWidth((int) (120 * mDensity));
        // Grid cells get square pictures and list rows round ones, so the cache is switched to
        // match the new layout.
        mBitmapCache.setType(grid ? BitmapCache.TYPE_SQUARE : BitmapCache.TYPE_ROUND);
        // Cleared so that items loaded under a type without pictures are queued again when getView
        // meets them under a picture type.
        mLoading.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        mGridView.setOnCreateContextMenuListener(listener);
    }

    /** Detaches the list from the items while they are loaded again. */
    public void releaseAdapter() {
        // Cancels pending loads and removes the adapter before the worker clears and refills
        // mRomInfo, so neither a row nor a task reads the list while it changes.
        mLoadTask.cancelAll();
        mLoading.clear();
        mGridView.setAdapter(null);
    }

    /** Runs on a worker thread: -2 history, -1 favourites, 0 all, 1 to 4 one system. */
    public void loadContentList(int contentType) {
        // requireContext throws when the fragment is detached, so this must run while it is
        // attached.
        Context context = requireContext();
        mRomInfo.clear();
        // For example, contentType 2 picks EmuEngine.ROM_TYPES[1]; any value outside -2 to
        // ROM_TYPES.length leaves the list empty after clear.
        if (contentType == -2) {
            mRomInfo.createHistoryList(context);
        } else if (contentType == -1) {
            mRomInfo.createFavoritesList(context);
        } else if (contentType == 0) {
            mRomInfo.createItemList(context, EmuEngine.getSupportedRomType());
        } else if (contentType >= 1 && contentType <= EmuEngine.ROM_TYPES.length) {
            mRomInfo.createItemList(context, EmuEngine.ROM_TYPES[contentType - 1]);
        }
    }

    public void sortItems(int type, boolean reverse) {
        mRomInfo.sortItems(type, reverse);
    }

    /** Attaches the loaded items again and scrolls to position, when there is one. */
    public void updateView(int position) {
        // The adapter is set only after releaseAdapter removed it, so a plain refresh does not
        // reset the grid.
        if (mGridView.getAdapter() == null) {
            mGridView.setAdapter(mAdapter);
        }
        notifyDataSetChanged();
        setSelection(position);
    }

    public void setSearchWord(String word) {
        mRomInfo.setSearchWord(word);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void setSelection(int position) {
        // A negative position leaves the scroll where it is.
        if (position >= 0) {
            mGridView.setSelection(position);
        }
    }

    public int getFirstVisiblePosition() {
        return mGridView.getFirstVisiblePosition();
    }

    public RomInfo.Item getFirstVisibleItem() {
        return getItem(getFirstVisiblePosition());
    }

    public RomInfo.Item getItem(int position) {
        return mRomInfo.getItem(position);
    }

    public int getItemCount() {
        return mRomInfo.getItemCount();
    }

    public int findItem(RomInfo.Item item) {
        return mRomInfo.findItem(item);
    }

    public RomInfo.Item updateItemFromPath(String path) {
        return mRomInfo.updateItemFromPath(requireContext(), path);
    }

    public void removeItem(RomInfo.Item item) {
        mRomInfo.removeItem(item);
    }

    public void buildSectionIndex() {
        mRomInfo.buildSectionIndex();
    }

    public void updateCachedBitmap(FileEx file) {
        mBitmapCache.update(file);
    }

    public void deleteCachedBitmap(FileEx file) {
        mBitmapCache.remove(file);
    }

    /**
     * Finds the index of romType in ROM_TYPES to get its cached dot, creating it on first use; a
     * type not in ROM_TYPES gets the cache's blank bitmap.
     */
    private Bitmap getCircleBitmap(int romType) {
        for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
            if (EmuEngine.ROM_TYPES[i] == romType) {
                if (mCircleBitmaps[i] == null) {
                    mCircleBitmaps[i] = BitmapUtils.createCircleBitmap(ThemeMan.getRomThemeColor(requireContext(), romType), mDensity);
                }
                return mCircleBitmaps[i];
            }
        }
        return mBitmapCache.getBlankBitmap();
    }

    // Size, last-played day and picture of one item, on a loader thread
    private void loadItem(final RomInfo.Item item) {
        // add returns false for an item already queued, which keeps getView, called on every
        // redraw, from posting it again.
        if (!mLoading.add(item)) return;
        // The application context is taken now, so the task does not call requireContext after the
        // fragment may have detached.
        final Context context = requireContext().getApplicationContext();
        // Read once when posting: a task queued under a picture type still loads the picture even
        // if the type changes before it runs.
        final boolean picture = mViewType % 2 == 1;
        mLoadTask.postTask(item, new AsyncLoadTask.Callback() {
            @Override
            public Object onTask(Object obj) {
                // Fills size and last-played data on the loader thread; getBitmap then puts the
                // auto-state picture into mBitmapCache, and the return value is not used.
                item.fillSubInfo(context);
                if (picture) {
                    mBitmapCache.getBitmap(FileNameMan.getAutoSaveBitmapFile(context, item.file, item.romType));
                }
                return null;
            }

            @Override
            public void onPost(Object obj, Object result) {
                // Redraws all rows; the row for this item then finds its sub-info filled and its
                // picture cached.
                notifyDataSetChanged();
            }
        });
    }

    private class RomAdapter extends BaseAdapter implements SectionIndexer {
        @Override
        public int getCount() {
            return mRomInfo.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return mRomInfo.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is sorted or filtered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The layout id is kept as the view's tag, so a recycled view inflated for the other
            // layout before a view type change is replaced instead of reused.
            int layout = mViewType >= 2 ? R.layout.romlist_item_grid : R.layout.romlist_item;
            View view = convertView;
            if (view == null || (Integer) view.getTag() != layout) {
                view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                view.setTag(layout);
            }
            RomInfo.Item item = mRomInfo.getItem(position);
            ((TextView) view.findViewById(R.id.romlist_item_name)).setText(item.name);

            Bitmap bitmap = null;
            // With data access, odd view types look only in the cache; a miss, or sub-info not yet
            // filled, queues a background load, and the row shows the type's dot until then.
            if (mDataAccess) {
                if (mViewType % 2 == 1) {
                    bitmap = mBitmapCache.getCachedBitmap(FileNameMan.getAutoSaveBitmapFile(parent.getContext(), item.file, item.romType));
                }
                if (!item.isSubInfoFilled() || (mViewType % 2 == 1 && bitmap == null)) {
                    loadItem(item);
                }
            }
            ((ImageView) view.findViewById(R.id.romlist_item_image)).setImageBitmap(bitmap != null ? bitmap : getCircleBitmap(item.romType));

            TextView info = (TextView) view.findViewById(R.id.romlist_item_info);
            // The null check allows a layout without an info field; when it exists, it shows size
            // and last-played text once loaded, and the directory before that.
            if (info != null) {
                info.setText(item.isSubInfoFilled() ? TextFormatter.getSizeText(item.size) + "  "
                        + TextFormatter.getLastPlayedText(parent.getContext(), item) : item.dir);
            }
            return view;
        }

        @Override
        public Object[] getSections() {
            // Until buildSectionIndex has made an indexer, fast scroll gets no sections and
            // position 0.
            return mRomInfo.getIndexer() == null ? new Object[0] : mRomInfo.getIndexer().getSections();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return mRomInfo.getIndexer() == null ? 0 : mRomInfo.getIndexer().getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mRomInfo.getIndexer() == null ? 0 : mRomInfo.getIndexer().getSectionForPosition(position);
        }
    }
}
