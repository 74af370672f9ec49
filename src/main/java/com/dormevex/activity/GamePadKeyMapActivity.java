/*
 * Edits the key mapping of one gamepad device. The list has a name header, an optional player
 * header and one row per button, each showing the key name currently bound to it. Tapping a button
 * row launches GamePadKeyDetectActivity, and the key returned in onActivityResult is bound to that
 * button. The same key is removed from any other button, and the first key also fixes the device's
 * name and descriptor. Edits to the name, player and key codes all go through savePreferences.
 * That method stores nothing until the device has a hardware name or a descriptor.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.GamePadDevice;
import com.dormevex.utils.KeyName;

public class GamePadKeyMapActivity extends BaseActivity implements ListView.OnItemClickListener, ListView.OnCreateContextMenuListener {

	/**
	 * Extra key for the device save id, also reused as the key in the saved instance state.
	 */
	public static final String INTENT_SAVEID = "SaveID";

	private ListView mListView = null;
	private GamePadDevice mDevice = null;
	private KeyMapAdapter mAdapter = null;
	private View mNameView = null;
	/**
	 * Stays null when the player header is not added; updatePlayerText and the click handlers rely
	 * on that.
	 */
	private View mPlayerView = null;

	private LayoutInflater mInflater;


	/***********************************************************************
	 * Override method
	 ***********************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_keymap);
		setToolBar(R.id.toolbar);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int saveId = getIntent().getIntExtra(INTENT_SAVEID, -1);
		// After recreation, the id written by onSaveInstanceState takes precedence over the launch
		// extra.
		if(savedInstanceState != null)
			saveId = savedInstanceState.getInt(INTENT_SAVEID, -1);

		// With save id -1 the device stays as freshly constructed.
		mDevice = new GamePadDevice(this);
		if(saveId != -1)
			mDevice.loadPreferences(this, saveId);

		initControls();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(INTENT_SAVEID, mDevice.getSaveId());
	}

	private void savePreferences() {
		// Until a detected key has given the device a hardware name or descriptor, nothing is
		// stored. An untouched new device is therefore never written.
		if(mDevice.getDeviceName().isEmpty() && mDevice.getDescriptor().isEmpty())
			return;

		if(mDevice.getName().isEmpty()) {
			// Falls back to the hardware name, or to the generic new-device title when there is
			// none.
			mDevice.setName(mDevice.getDeviceName().isEmpty() ? getString(R.string.title_gamepad_name_new) : mDevice.getDeviceName());
			updateNameText();
		}

		mDevice.savePreferences(this);

	}

	private void initControls() {
		mListView = (ListView)findViewById(R.id.gamepad_keymap_listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		mNameView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView)mNameView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_name);
		// Header rows take list positions ahead of the buttons, so the handlers use the row id
		// rather than the list position. ArrayAdapter reports each row id as its index within the
		// adapter.
		mListView.addHeaderView(mNameView);

		// The player header is only added when this engine flag is on.
		if(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_PAD2)) {
			mPlayerView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			((TextView)mPlayerView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_player);
			mListView.addHeaderView(mPlayerView);
		}

		mAdapter = new KeyMapAdapter(this);
		// These are the Button items that onClear and onActivityResult change by setting keyCode,
		// before calling savePreferences.
		for(int i = 0; i < mDevice.getButtons().size(); i++)
			mAdapter.add(mDevice.getButtons().get(i));
		mListView.setAdapter(mAdapter);

		updateNameText();
		updatePlayerText();
	}



	private void updateNameText() {
		TextView nameTextView = (TextView)mNameView.findViewById(android.R.id.text2);
		String text = mDevice.getName().isEmpty() ? getString(R.string.title_gamepad_name_new) : mDevice.getName();

		// The hardware name is appended, as in "Pad 1 (Gamepad X)".
		if(!mDevice.getDeviceName().isEmpty())
			text += " (" + mDevice.getDeviceName() + ")";

		nameTextView.setText(text);
	}

	private void updatePlayerText() {
		if(mPlayerView == null)
			return;

		TextView playerTextView = (TextView)mPlayerView.findViewById(android.R.id.text2);
		playerTextView.setText(mDevice.getPlayerName());
	}


	/***********************************************************************
	 * Override method: ContextMenu
	 ***********************************************************************/

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Header rows get no context menu.
		if(cmi.targetView == mNameView || cmi.targetView == mPlayerView)
			return;

		getMenuInflater().inflate(R.menu.gamepad_keymap_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();

		if(id == R.id.menu_gamepad_keymap_edit) {
			// cmi.id is the button's adapter index, with header rows already excluded.
			onEdit((int)cmi.id);
		} else if(id == R.id.menu_gamepad_keymap_clear) {
			onClear((int)cmi.id);
		}

		return super.onContextItemSelected(item);
	}


	/***********************************************************************
	 * Private method
	 ***********************************************************************/

	private void onEdit(int position) {
		Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
		intent.putExtra(GamePadKeyDetectActivity.INTENT_POSITION, position);
		// Passes the current identity so the detect screen rejects other controllers. When both
		// are empty, as for a new device, any controller is accepted.
		intent.putExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME, mDevice.getDeviceName());
		intent.putExtra(GamePadKeyDetectActivity.INTENT_MOGA, mDevice.getMoga());
		intent.putExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR, mDevice.getDescriptor());
		// onActivityResult does not check this request code.
		startActivityForResult(intent, 0);
	}

	private void onClear(int position) {
		GamePadDevice.Button ks = mAdapter.getItem(position);
		// Key code 0 marks the button as unbound and is the value onActivityResult rejects.
		ks.keyCode = 0;
		mAdapter.notifyDataSetChanged();
		savePreferences();
	}

	private void onEditName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_gamepad_name));

		final EditText editText = new EditText(this);
		editText.setText(mDevice.getName());
		editText.setSingleLine();
		builder.setView(editText);

		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);

		// The positive listener is attached after show so that returning early keeps the dialog
		// open. A listener passed to setPositiveButton would dismiss it on every press.
		final AlertDialog dlg = builder.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String name = editText.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if(name.length() == 0)
					return;

				// A name containing any of these characters is refused with a toast and the dialog
				// stays open.
				char invalidChars[] = new char[]{'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
				for(int i = 0; i < invalidChars.length; i++) {
					if(name.contains(invalidChars[i] + "")) {
						Toast.makeText(GamePadKeyMapActivity.this, R.string.msg_gamepad_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				mDevice.setName(name);
				savePreferences();
				updateNameText();
				dlg.dismiss();
			}
		});
	}

	private void onEditPlayer() {
		// Index 0 is automatic and 1 and 2 are the players; getPlayer is used directly as the
		// checked index.
		String items[] = new String[] {
				getString(R.string.title_gamepad_player_auto),
				getString(R.string.title_gamepad_player1),
				getString(R.string.title_gamepad_player2)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_player);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(items, mDevice.getPlayer(), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen index is stored as the player value as is.
				mDevice.setPlayer(which);
				savePreferences();
				updatePlayerText();
				dialog.dismiss();
			}
		});
		builder.show();
	}


	/***********************************************************************
	 * Override method: OnItemClickListener
	 ***********************************************************************/

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Header rows are recognised by view identity; for button rows, id is the adapter index.
		if(v == mNameView)
			onEditName();
		else if(v == mPlayerView)
			onEditPlayer();
		else
			onEdit((int)id);
	}


	/***********************************************************************
	 * Override method: Activity
	 ***********************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or timed-out detection returns no data and changes nothing.
		if(data == null)
			return;
		else if(resultCode != RESULT_OK)
			return;

		int position = data.getIntExtra(GamePadKeyDetectActivity.INTENT_POSITION, -1);
		String deviceName = data.getStringExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME);
		boolean enableMoga = data.getBooleanExtra(GamePadKeyDetectActivity.INTENT_MOGA, mDevice.getMoga());
		int keyCode = data.getIntExtra(GamePadKeyDetectActivity.INTENT_KEYCODE, 0);
		String descriptor = data.getStringExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR);

		// Ignores results with no position, no device identity or no key code.
		if(position == -1 || (deviceName.isEmpty() && descriptor.isEmpty()) || keyCode == 0)
			return;

		// The first key detected fixes the device's hardware name, descriptor and, if unset,
		// display name.
		if(mDevice.getDeviceName().isEmpty()) {
			mDevice.setDeviceName(deviceName);
			updateNameText();
		}
		if(mDevice.getDescriptor().isEmpty()) {
			mDevice.setDescriptor(descriptor);
		}
		if(mDevice.getName().isEmpty()) {
			mDevice.setName(deviceName);
			updateNameText();
		}

		// A key code may be bound to only one button. If A holds 96 and 96 is assigned to B, A is
		// reset to 0 before B gets 96.
		for(int i = 0; i < mAdapter.getCount(); i++) {
			GamePadDevice.Button ks = mAdapter.getItem(i);
			if(ks.keyCode == keyCode)
				ks.keyCode = 0;
		}

		GamePadDevice.Button ks = mAdapter.getItem(position);
		ks.keyCode = keyCode;
		// The Moga flag is taken from the device that produced this key.
		mDevice.setMoga(enableMoga);

		savePreferences();

		// Redraws the rows so the cleared and newly bound key names appear.
		mAdapter.notifyDataSetChanged();
	}



	/***********************************************************************
	 * Inner class
	 ***********************************************************************/

	private class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button> {

		private KeyMapAdapter(Context context) {
			// Passes the two-line row layout; rows are built in getView below.
			super(context, android.R.layout.simple_list_item_2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Reuses a recycled row when the list offers one, and inflates a new one otherwise.
			if (view == null)
				view = mInflater.inflate(android.R.layout.simple_list_item_2, null);

			// text1 shows the button's label from its string resource and text2 shows the readable
			// name of its bound key code.
			GamePadDevice.Button b = getItem(position);
			((TextView)view.findViewById(android.R.id.text1)).setText(getString(b.resId));
			((TextView)view.findViewById(android.R.id.text2)).setText(KeyName.getKeyName(GamePadKeyMapActivity.this, b.keyCode));

			return view;
		}
	}

}
