/*
 * Shows the gamepad devices stored in preferences as a checkable list and lets the user switch
 * each one on or off, add one, edit one or delete one. updateDeviceList rebuilds the adapter from
 * GamePadDevice.loadPreferences and sorts it by name. It then copies each device's enable flag
 * onto the list's check marks and shows an empty-list message when there are no devices. Adding
 * and editing both open GamePadKeyMapActivity with a save id. The list is reloaded when that
 * activity returns. Toggling a check or confirming a delete writes to preferences at once.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.utils.GamePadDevice;

import java.util.Comparator;

public class GamePadDeviceActivity extends BaseActivity implements ListView.OnItemClickListener {

	/**
	 * Request code for the key map editor; onActivityResult reloads the list only for this code.
	 */
	private static final int REQ_CODE_EDIT = 1;

	/**
	 * Item order after sorting must match list positions, because the check states in the ListView
	 * and the lookups in the handlers are both keyed by index.
	 */
	private ArrayAdapter<GamePadDevice> mAdapter = null;
	private ListView mListView = null;
	/**
	 * Message shown in place of the list when there are no devices.
	 */
	private TextView mTextView = null;


	/***********************************************************************
	 * Override method
	 ***********************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_device);
		setToolBar(R.id.toolbar);

		initControls();
		updateDeviceList();
	}


	private void initControls() {
		mTextView = (TextView)findViewById(R.id.gamepad_device_textview);

		mListView = (ListView)findViewById(R.id.gamepad_device_listview);
		// The multiple-choice row layout draws a check box per row. The checked state is held by
		// the ListView and not the adapter, so updateDeviceChecked must run again after any change
		// to order or count.
		mAdapter = new ArrayAdapter<GamePadDevice>(this, android.R.layout.simple_list_item_multiple_choice);

		mListView.setOnItemClickListener(this);
		// The activity itself builds the context menu in onCreateContextMenu below.
		mListView.setOnCreateContextMenuListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(false);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Swaps the empty message and the list based on the adapter count.
	 */
	private void updateControls() {
		if(mAdapter.getCount() == 0) {
			mTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	private void updateDeviceList() {
		mAdapter.clear();

		// A null result is treated the same as an empty set of devices.
		GamePadDevice[] devices = GamePadDevice.loadPreferences(this);
		if(devices != null) {
			for(int i = 0; i < devices.length; i++)
				mAdapter.add(devices[i]);
		}

		// Sorts by display name ignoring case, so "alpha" comes before "Beta" and "beta" ties with
		// "Beta".
		mAdapter.sort(new Comparator<GamePadDevice>(){
			@Override
			public int compare(GamePadDevice arg0, GamePadDevice arg1) {
				String name0 = arg0.getName();
				String name1 = arg1.getName();
				return name0.compareToIgnoreCase(name1);
			}
		});
		mAdapter.notifyDataSetChanged();

		// Must follow the sort because check states are set by position.
		updateDeviceChecked();

		updateControls();
	}

	/**
	 * Copies each device's enable flag onto the check mark at the same index.
	 */
	private void updateDeviceChecked() {
		for(int i = 0; i < mAdapter.getCount(); i ++) {
			GamePadDevice device = mAdapter.getItem(i);
			mListView.setItemChecked(i, device.getEnable());
		}
	}



	/***********************************************************************
	 * Override method: OnItemClickListener
	 ***********************************************************************/

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		ListView listView = (ListView)l;
		GamePadDevice device = mAdapter.getItem(position);
		// In multiple-choice mode the ListView toggles the check before calling this listener, so
		// isItemChecked already gives the new state.
		device.setEnable(listView.isItemChecked(position));
		// The change is stored at once; there is no separate save step.
		device.savePreferences(this);
	}


	/***********************************************************************
	 * Override method: Menu
	 ***********************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamepad_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_gamepad_device_add) {
			// Null makes editDevice send save id -1, which the editor treats as a new device.
			editDevice(null);
			return true;
		}

		return false;
	}


	/***********************************************************************
	 * Override method: ContextMenu
	 ***********************************************************************/

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.gamepad_device_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The list has no header rows, so cmi.position is also the adapter index.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();

		if(id == R.id.menu_gamepad_device_delete) {
			deleteDevice(cmi.position);
			return true;
		} else if(id == R.id.menu_gamepad_device_edit) {
			editDevice(mAdapter.getItem(cmi.position));
			return true;
		}

		return false;
	}


	/***********************************************************************
	 * Private method
	 ***********************************************************************/

	private void deleteDevice(int position) {
		// Declared final so the dialog's OK listener can reach it.
		final GamePadDevice device = mAdapter.getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_delete);
		builder.setMessage(getString(R.string.msg_gamepad_device_delete) + device.getName());
		// Cancel has no listener and only dismisses the dialog.
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Removes the stored data and the row, then re-syncs check marks, because every
				// row below the removed one moves up by one position.
				device.clearPreferences(GamePadDeviceActivity.this);
				mAdapter.remove(device);
				updateDeviceChecked();
				updateControls();
			}
		});
		builder.show();
	}

	private void editDevice(GamePadDevice device) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		// -1 asks the editor for a new device; otherwise the device's save id selects which stored
		// device to load.
		intent.putExtra(GamePadKeyMapActivity.INTENT_SAVEID, device == null ? -1 : device.getSaveId());
		startActivityForResult(intent, REQ_CODE_EDIT);
	}


	/***********************************************************************
	 * Override method: Activity
	 ***********************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the result code is, since the editor saves as it goes and may have
		// changed the stored devices even when cancelled.
		switch(requestCode) {
		case REQ_CODE_EDIT:
			updateDeviceList();
			break;
		}
	}
}
