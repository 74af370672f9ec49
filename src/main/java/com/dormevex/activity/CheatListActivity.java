/*
 * Lists the open ROM's cheat codes and lets the user check, add, edit and delete them. onCreate
 * loads the codes from an EmuCheat and copies each one into an ArrayAdapter, whose rows keep the
 * same order as EmuCheat's list. Every change, a check, an edit, an add or a delete, goes to both
 * the CheatCode objects and the list's rows. onPause writes EmuCheat's file, so leaving the screen
 * in any way saves the changes.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.emulation.EmuCheat;

/**
 * The cheat codes of the open ROM. A check enables a code; the list is saved when the screen
 * closes and the game applies it on return.
 */
public class CheatListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds the codes; the adapter's rows are the same CheatCode objects, so setting a field
	 * through a row changes what saveFile writes.
	 */
	protected EmuCheat mCheat = null;
	protected ArrayAdapter<EmuCheat.CheatCode> mAdapter = null;
	private ListView mListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheatlist);
		setToolBar(R.id.toolbar);

		mCheat = new EmuCheat();
		mCheat.init(this, false);

		mAdapter = new ArrayAdapter<EmuCheat.CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);
		// Rows are added in EmuCheat's order, so a row's position is also the code's index in
		// EmuCheat, which delete relies on.
		for (int i = 0; i < mCheat.getCount(); i++) {
			mAdapter.add(mCheat.getCheatCode(i));
		}
		mListView = (ListView) findViewById(R.id.cheatlist_listview);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		// The list keeps its checks by position, so each row's check is set from its code's
		// enabled flag after the adapter is attached.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mListView.setItemChecked(i, mAdapter.getItem(i).enabled);
		}
		// The caller gets RESULT_OK however the screen is closed, since any change is already
		// saved by onPause.
		setResult(RESULT_OK);
	}

	@Override
	public void onPause() {
		super.onPause();
		mCheat.saveFile();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple-choice mode the list has already flipped the row's check, so the code takes
		// the new state from it.
		mAdapter.getItem(position).enabled = mListView.isItemChecked(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_cheatlist_add) {
			showCheatCodeDialog(null);
		} else if (id == R.id.menu_cheatlist_help) {
			showHelpDialog();
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (item.getItemId() == R.id.menu_cheatlist_edit) {
			showCheatCodeDialog(mAdapter.getItem(position));
		} else if (item.getItemId() == R.id.menu_cheatlist_delete) {
			mCheat.remove(position);
			// The code is removed from EmuCheat by index and from the adapter by object; both
			// lists stay in step because they share one order.
			mAdapter.remove(mAdapter.getItem(position));
			// checks belong to positions, so the rows below the removed one move up with theirs
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mListView.setItemChecked(i, mAdapter.getItem(i).enabled);
			}
		}
		return true;
	}

	/**
	 * Adds a code (cheatCode null) or edits one. The code is checked by EmuCheat, and a code it
	 * refuses leaves the dialog open.
	 */
	protected void showCheatCodeDialog(final EmuCheat.CheatCode cheatCode) {
		LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_cheat_gba, null);
		final EditText editName = (EditText) dialogLayout.findViewById(R.id.cheat_dialog_edit_name);
		final EditText editCode = (EditText) dialogLayout.findViewById(R.id.cheat_dialog_edit_code);
		dialogLayout.findViewById(R.id.cheat_dialog_spinner_type).setVisibility(View.GONE);
		editName.setText(cheatCode == null || cheatCode.name == null ? getString(R.string.title_new_cheat_code) : cheatCode.name);
		if (cheatCode != null) {
			editCode.setText(cheatCode.code);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogLayout);
		builder.setTitle(cheatCode == null ? R.string.menu_add : R.string.menu_edit);
		// No listener here; the listener set on the shown button below replaces the builder's, so
		// the dialog does not close by itself on OK.
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dlg = builder.show();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editName.getText().toString();
				String code = editCode.getText().toString();
				// A code EmuCheat refuses, or one that is only blanks, shows a message and returns
				// before dismiss, so the user can correct it.
				if (!EmuCheat.isValidCheatCode(code) || code.trim().length() == 0) {
					Toast.makeText(CheatListActivity.this, R.string.msg_error_invalid_cheat_code, Toast.LENGTH_SHORT).show();
					return;
				}
				if (cheatCode == null) {
					// When EmuCheat will not take the code the dialog also stays open and nothing
					// is added to the list.
					if (!mCheat.add(name, code, true)) {
						Toast.makeText(CheatListActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
						return;
					}
					// The new code is the last one in EmuCheat, so it is appended as the last row
					// and checked, as it was added enabled.
					mAdapter.add(mCheat.getCheatCode(mCheat.getCount() - 1));
					mListView.setItemChecked(mAdapter.getCount() - 1, true);
				} else {
					cheatCode.name = name;
					// Edits change the existing object in place; notifyDataSetChanged then redraws
					// the row with the new name.
					cheatCode.code = code.toUpperCase();
					mAdapter.notifyDataSetChanged();
				}
				dlg.dismiss();
			}
		});
	}

	protected void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_help);
		builder.setMessage(R.string.msg_cheat_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
}
