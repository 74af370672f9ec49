/*
 * Normalizes user-entered Game Boy Advance cheat text into one of four formats (raw, GS, GS3 and
 * CB) and shows the add/edit dialog that stores the result. The text first goes through
 * convertCodeForm, which regroups whitespace-separated tokens into one code per line. Each line
 * then goes to a per-format converter that keeps only hex digits and checks their count, and
 * finally to EmuEngine.isValidCheatCode. When the type is unknown, convertUnknownCode tries each
 * format in turn until one converts. The dialog and its spinner listener share mCheatType, which
 * the dialog resets each time it opens.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.engine.EmuEngine;

public class GbaCheatListActivity extends CheatListActivity
{
	/**
	 * These constants double as spinner positions, because the dialog stores the selected position
	 * straight into mCheatType, so the entries of title_array_gba_cheat_code_type must stay in
	 * this 0..4 order.
	 */
	public final static int GBA_CHEAT_CODE_UNKNOWN = 0;
	public final static int GBA_CHEAT_CODE_RAW = 1;
	public final static int GBA_CHEAT_CODE_GS = 2;
	public final static int GBA_CHEAT_CODE_GS3 = 3;
	public final static int GBA_CHEAT_CODE_CB = 4;
	private int mCheatType = GBA_CHEAT_CODE_UNKNOWN;
	
	/**
	 * Keeps only the characters 0-9 and A-F and drops separators such as ':' and spaces along with
	 * lowercase letters, so callers must uppercase first; for example "0200 000F" becomes
	 * "0200000F".
	 */
	private static String convertHex(String code) {
		String s = "";
		
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			switch (c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				s += code.charAt(i);
				break;
			}
		}
		
		return s.trim();
	}
	

	/**
	 * Tries the detected type first, then GS3, GS, CB and RAW, skipping the one already tried, and
	 * returns the first conversion that succeeds. Each attempt passes latest=false so failed tries
	 * stay silent, and a single error toast appears only when every format fails and null is
	 * returned.
	 */
	public String convertUnknownCode(String code) {
		int type = detectCode(code);
		
		if (type != GBA_CHEAT_CODE_UNKNOWN) {
			String s = convertCode(type, code, false);
			if (s != null)
				return s;
		}
		if (type != GBA_CHEAT_CODE_GS3) {
			String s = convertCode(GBA_CHEAT_CODE_GS3, code, false);
			if (s != null)
				return s;
		}
		if (type != GBA_CHEAT_CODE_GS) {
			String s = convertCode(GBA_CHEAT_CODE_GS, code, false);
			if (s != null)
				return s;
		}
		if (type != GBA_CHEAT_CODE_CB) {
			String s = convertCode(GBA_CHEAT_CODE_CB, code, false);
			if (s != null)
				return s;
		}
		if (type != GBA_CHEAT_CODE_RAW) {
			String s = convertCode(GBA_CHEAT_CODE_RAW, code, false);
			if (s != null)
				return s;
		}
		
		Toast.makeText(this, getResources().getString(R.string.cheat_gba_msg_error_invalid_code), Toast.LENGTH_SHORT).show();
		
		return null;
	}
	
	
	/**
	 * Splits the text on newlines and spaces into tokens, then rejoins them: a token shorter than
	 * 9 characters is paired with the next token on one line, while longer tokens stand alone. For
	 * example "1234abcd 5678\nABCDEF0123456789" becomes "1234ABCD 5678" and "ABCDEF0123456789".
	 */
	private static String convertCodeForm(String code) {
		String[] srcLines = code.trim().toUpperCase().split("\n");
		String s = "";
		
		for (int i = 0; i < srcLines.length; i++) {
			// Carriage returns are removed so that CRLF input splits the same way as LF input.
			String[] codes = srcLines[i].replace("\r", "").split(" ");
			
			for (int j = 0; j < codes.length; j++) {
				if (codes[j].length() == 0)
					continue;
				s += codes[j] + "\n";
			}
		}
		
		String s2 = "";
		String[] lines = s.split("\n");
		
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0)
				continue;
			
			if (lines[i].length() < 9) {
				if (s2.length() != 0)
					s2 += "\n";
				s2 += lines[i];
				// The pairing consumes the following token, so a short token at the very end is
				// kept on its own line.
				if (i + 1 < lines.length) {
					i++;
					s2 += " " + lines[i];
				}
			} else {
				if (s2.length() != 0)
					s2 += "\n";
				s2 += lines[i];
			}
		}
		
		return s2;
	}
	
	
	/**
	 * Converts each normalized line with the converter for type and joins the results with
	 * newlines, skipping blank lines. Any line that fails conversion or engine validation makes
	 * the whole call return null. The error toast is shown only when latest is true, meaning the
	 * caller has no further format to try.
	 */
	public String convertCode(int type, String code, boolean latest) {
		if (type == GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN)
			return null;
		
		String[] lines = convertCodeForm(code).split("\n");
		if (lines == null)
			return null;
		if (lines.length == 0)
			return null;
		
		String s = "";
		
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
			if (lines[i].length() == 0)
				continue;
			
			String line = null;
			
			switch (type) {
			case GbaCheatListActivity.GBA_CHEAT_CODE_RAW:
				line = convertToRaw(lines[i]);
				break;
			case GbaCheatListActivity.GBA_CHEAT_CODE_GS:
				line = convertToGS(lines[i]);
				break;
			case GbaCheatListActivity.GBA_CHEAT_CODE_GS3:
				line = convertToGS3(lines[i]);
				break;
			case GbaCheatListActivity.GBA_CHEAT_CODE_CB:
				line = convertToCB(lines[i]);
				break;
			default:
				return null;
			}
			
			if (line == null) {
				if (latest)
					Toast.makeText(this, getResources().getString(R.string.msg_error_invalid_cheat_code), Toast.LENGTH_SHORT).show();
				
				return null;
			}
			if (!EmuEngine.isValidCheatCode(line)) {
				if (latest)
					Toast.makeText(this, getResources().getString(R.string.msg_error_invalid_cheat_code), Toast.LENGTH_SHORT).show();
				
				return null;
			}
			
			if (s.length() != 0)
				s += "\n";
			s += line;
		}
		
		return s;
	}
	
	
	private static String convertToRaw(String code) {
		String s = convertHex(code);
		
		// Accepts an 8-digit address followed by 2, 4 or 8 value digits; for example "02000000 0F"
		// yields "02000000:0F".
		if (s.length() != 8 + 2 && s.length() != 8 + 4 && s.length() != 8 + 8)
			return null;
		
		return s.substring(0, 8) + ":" + s.substring(8);
	}


	/**
	 * GS keeps its 16 digits unseparated, whereas GS3 splits 16 digits as 8+8 and CB splits 12
	 * digits as 8+4, each with a space.
	 */
	private static String convertToGS(String code) {
		String s = convertHex(code);
		
		if (s.length() != 16)
			return null;
		
		return s;
	}
	

	private static String convertToGS3(String code) {
		String s = convertHex(code);
		
		if (s.length() != 16)
			return null;
		
		return s.substring(0, 8) + " " + s.substring(8);
	}
	
	
	private static String convertToCB(String code) {
		String s = convertHex(code);
		
		if (s.length() != 12)
			return null;
		
		return s.substring(0, 8) + " " + s.substring(8);
	}
	
	
	/**
	 * Guesses the format from the first line of the text as typed, before any normalization. A
	 * colon means raw, a space with total length 13 or 17 means CB or GS3, and exactly 16
	 * characters means GS; anything shorter than 9 characters is unknown. For example "1234ABCD
	 * 5678" has length 13 and is taken as CB.
	 */
	private static int detectCode(String code) {
		String[] lines = code.split("\n");
		if (lines == null)
			return GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN;
		if (lines.length == 0)
			return GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN;
		
		String line = lines[0];
		
		if (line.length() < 9)
			return GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN;
		if (line.contains(":"))
			return GbaCheatListActivity.GBA_CHEAT_CODE_RAW;
		if (line.contains(" ")) {
			int len = line.length();
			if (len == 13)
				return GbaCheatListActivity.GBA_CHEAT_CODE_CB;
			if (len == 17)
				return GbaCheatListActivity.GBA_CHEAT_CODE_GS3;
		}
		if (line.length() == 16)
			return GbaCheatListActivity.GBA_CHEAT_CODE_GS;
		
		return GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN;
	}
	
	
	@Override
	protected void showCheatCodeDialog(EmuCheat.CheatCode cheatCode) {
		LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialog_cheat_gba, null);
		final EditText editName = (EditText)dialogLayout.findViewById(R.id.cheat_dialog_edit_name);
		final EditText editCode = (EditText)dialogLayout.findViewById(R.id.cheat_dialog_edit_code);
		final Spinner spinnerType = (Spinner)dialogLayout.findViewById(R.id.cheat_dialog_spinner_type);
		// The reset keeps a type from an earlier dialog from carrying over; for an existing cheat
		// the type is then guessed from its stored code and preselected in the spinner.
		mCheatType = GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN;
		
		editName.setText(R.string.title_new_cheat_code);
		
		if (cheatCode != null) {
			if (cheatCode.name != null)
				editName.setText(cheatCode.name);
			if (cheatCode.code != null) {
				editCode.setText(cheatCode.code);
				mCheatType = detectCode(cheatCode.code);
			}
		}
		
		editName.selectAll();
		
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,  android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.title_array_gba_cheat_code_type));
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(spinnerAdapter);
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				mCheatType = pos;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				mCheatType = GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN;
			}
		});
		spinnerType.setSelection(mCheatType);
		
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		
		dbuilder.setView(dialogLayout);
		dbuilder.setTitle(cheatCode == null ? R.string.menu_add : R.string.menu_edit);
		dbuilder.setPositiveButton(R.string.button_ok, null);
		dbuilder.setNeutralButton(R.string.menu_help, null);
		dbuilder.setNegativeButton(R.string.button_cancel, null);
		
		final AlertDialog dlg = dbuilder.show();
		
		// The OK listener is attached to the button after show() instead of through the builder,
		// so an invalid code leaves the dialog open; it is dismissed only at the end of a
		// successful add or edit.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editName.getText().toString();
				String code = editCode.getText().toString();
				String newCode;
				
				// An unknown type, including a spinner with nothing selected, falls back to trying
				// every format.
				if (mCheatType == GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN)
					newCode = convertUnknownCode(code);
				else
					newCode = convertCode(mCheatType, code, true);
				if (newCode == null)
					return;
				
				if (cheatCode == null) {
					if (!mCheat.add(name, newCode, true)) {
						Toast.makeText(GbaCheatListActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The new cheat is read back from the last position of mCheat, appended to the
					// adapter and, if enabled, checked in the list at that same index, so the list
					// and the adapter must keep mCheat's order.
					int index = mCheat.getCount() - 1;
					EmuCheat.CheatCode newCheatCode = mCheat.getCheatCode(index);
					
					mAdapter.add(newCheatCode);
					mAdapter.notifyDataSetChanged();
					if (newCheatCode.enabled) {
						final ListView listView = (ListView)findViewById(R.id.cheatlist_listview);
						
						listView.setItemChecked(index, true);
					}
				} else {
					// Editing changes the existing entry in place, so a refresh is all the list
					// needs.
					cheatCode.name = name;
					cheatCode.code = newCode;
					
					mAdapter.notifyDataSetChanged();
				}
				
				dlg.dismiss();
			}
		});
		
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
	}
}
