/*
 * Lists the save-state slots for the ROM at the intent's path while the engine has a ROM open, in
 * either save or load mode, and returns the picked slot's id and name to the caller. makeStateList
 * builds one StateItem per slot, adding an undo entry at the top in load mode only. Each item has
 * a thumbnail, a display name and a timestamp or empty marker. StateAdapter renders mStateList
 * directly, and deleting a state from the context menu resets its item in place and refreshes the
 * list.
 */
package com.dormevex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.FileNameMan;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	public final static String INTENT_SAVEPATH = "path";
	public final static String INTENT_SAVE = "save";
	public final static String INTENT_STATENAME = "state_name";
	public final static String INTENT_STATEID = "state_id";
	/**
	 * Ids 0 to 9 are the numbered slots, and -1 marks the undo state.
	 */
	public final static int STATEID_UNDO = -1;
	public final static int STATEID_ERROR = -100;
	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>();
	private StateAdapter mAdapter = null;
	private boolean mSave = false;
	private String mRomPath = null;
	/**
	 * A shared placeholder sized to the current emulator bitmap, used for every slot whose
	 * thumbnail is missing or fails to load.
	 */
	private Bitmap mEmptyBitmap = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statelist);
		
		setToolBar(R.id.toolbar);
		mEmptyBitmap = BitmapUtils.createBlankBitmap(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR), EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR));
		
		Intent intent = getIntent();
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		setTitle(getString(mSave ? R.string.title_statelist_save : R.string.title_statelist_load));
		mRomPath = intent.getStringExtra(INTENT_SAVEPATH);
		
		makeStateList(mRomPath);

		mAdapter = new StateAdapter(this);
		
		final ListView listView = (ListView)findViewById(R.id.statelist_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	
	@Override
	public void onDestroy() {
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				Bitmap bitmap = mStateList.get(i).bitmap;
				if (bitmap != null)
					bitmap.recycle();
			}
		}
		
		super.onDestroy();
	}
	
	
	private void makeStateList(final String romPath) {
		// If no ROM is open, the list stays empty.
		if (!EmuEngine.isOpened())
			return;

		FileEx romFile = FileEx.fromPath(this,  romPath);
		final int type = EmuEngine.getCurROMType();
		
		if (!mSave) {
			StateItem item = createStateItem(STATEID_UNDO, FileNameMan.getUndoSaveStateFile(this, romFile), FileNameMan.getUndoSaveStateBitmapFile(this, romFile));
			mStateList.add(item);
		}
		
		// Builds ten slots with ids 0 to 9.
		for (int id = 0; id < 10; id++) {
			StateItem item = createStateItem(id, FileNameMan.getSaveStateFile(this, romFile, type, id), FileNameMan.getSaveStateBitmapFile(this,  romFile, type, id));
			mStateList.add(item);
		}
	}

	
	private StateItem createStateItem(int id, FileEx saveFile, FileEx bitmapFile) {
		StateItem item = new StateItem();
		
		item.id = id;
		item.saveFile = saveFile;
		item.bitmapFile = bitmapFile;
		
		// Displayed numbers are one-based: id 0 uses its own slot-1 string, and id 4 becomes the
		// slot prefix followed by 5.
		switch (id) {
		case STATEID_UNDO:
			item.name = getString(R.string.title_state_undo);
			break;
		case 0:
			item.name = getString(R.string.title_state_slot1);
			break;
		default:
			item.name = getString(R.string.title_state_slot) + (id + 1);
			break;
		}
		
		// load bitmap
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Turns off density scaling so the thumbnail keeps its stored pixel size.
			options.inScaled = false;

			item.bitmap = BitmapUtils.loadBitmap(this, item.bitmapFile, options);
		} catch (Exception e) {
			// nothing to do
		}
		// Both a failed load and a missing file end here with the shared placeholder.
		if (item.bitmap == null)
			item.bitmap = mEmptyBitmap;
		
		// Whether a slot is empty depends only on whether its save file exists, not on its
		// thumbnail.
		if (!item.saveFile.exists()) {
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
		} else {
			item.empty = false;
			item.time = getStateTime(item.saveFile);
		}
		
		return item;
	}
	
	
	@SuppressWarnings("deprecation")
	private String getStateTime(FileEx file) {
		// Formats the save file's modification time with the default locale's date format followed
		// by its time format.
		final Date date = new Date(file.lastModified());
		return DateFormat.getDateInstance().format(date) + " " + DateFormat.getTimeInstance().format(date);
	}
	
	public class StateAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		
		public StateAdapter(Context c) {
			mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		
		@Override
		public int getCount() {
			return mStateList.size();
		}

		
		@Override
		public Object getItem(int position) {
			return mStateList.get(position);
		}

		
		@Override
		public long getItemId(int position) {
			// Positions serve as item ids, while the slot id itself lives in StateItem.id.
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows and inflates the layout only when none is supplied.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.statelist_item, null);
			}
			
			StateItem item = mStateList.get(position);
			
			ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView_state_image);
			imageView.setImageBitmap(item.bitmap);
			
			TextView textViewName = (TextView)convertView.findViewById(R.id.textView_state_name);
			textViewName.setText(item.name);
			// Empty slots are drawn disabled, but they still receive clicks.
			textViewName.setEnabled(!item.empty);
			
			TextView textViewTime = (TextView)convertView.findViewById(R.id.textView_state_time);
			textViewTime.setText(item.time);
			textViewTime.setEnabled(!item.empty);
			
			return convertView;
		}
	}


	class StateItem
	{
		public int id;
		public String name;
		public String time;
		public FileEx saveFile;
		public FileEx bitmapFile;
		public Bitmap bitmap;
		public boolean empty;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		final ListView listView = (ListView)(parent);
		final StateItem item = (StateItem)listView.getItemAtPosition(pos);
		
		// In load mode an empty slot is ignored, while in save mode any slot can be chosen.
		if (!mSave && item.empty)
			return;
		
		Intent intent = new Intent();
		
		// The caller reads the chosen slot from these extras, and the id may be STATEID_UNDO.
		intent.putExtra(INTENT_STATENAME, item.name);
		intent.putExtra(INTENT_STATEID, item.id);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.statelist_ctx, menu);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		if (item.getItemId() == R.id.menu_statelist_delete) {
			deleteState(info.position);
		}
		
		return super.onContextItemSelected(item);
	}
	
	
	private void deleteState(int pos) {
		StateItem item = mStateList.get(pos);
		
		if (item.empty)
			return;
		
		if (item.bitmap != null) {
			// The placeholder is shared by all empty items, so it is never recycled here; only a
			// slot's own thumbnail is freed before being replaced by it.
			if (!item.bitmap.equals(mEmptyBitmap)) {
				item.bitmap.recycle();
				item.bitmap = mEmptyBitmap;
			}
		}
		
		// Both files are deleted and the item is marked empty in place, so the list keeps its slot
		// order.
		item.saveFile.delete();
		item.bitmapFile.delete();
		item.empty = true;
		item.time = getString(R.string.title_state_empty);
		
		mAdapter.notifyDataSetChanged();
	}
}
