/*
 * Builds the emulator's settings screen by stacking preference XML resources in a fixed order.
 * Engine flags choose between alternate video and virtual-pad sets, and the colour-Game-Boy and
 * purchase sections are added only when supported. Listeners are then wired up: the edit-layout
 * entries open a layout editor for one orientation, and the fullscreen switch enables or clears
 * the two checkboxes that depend on it. A vibration-length change plays a sample buzz, and the
 * remove-ads entry starts a purchase, greyed out once ads are already off.
 */
package com.dormevex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dormevex.activity.EditLayoutActivity;
import com.dormevex.activity.GamePadDeviceActivity;
import com.dormevex.activity.SettingActivity;
import com.dormevex.ads.AdPreferences;
import com.dormevex.billing.PurchaseMan;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

public class SettingFragment extends PreferenceFragment{
    private SettingActivity getParent(){
        return (SettingActivity)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The order of these calls is the order of sections on screen, since each call appends to
        // the same preference hierarchy.
        addPreferencesFromResource(R.xml.pref_quality);
        addPreferencesFromResource(R.xml.pref_layout);
        if(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_CHANGE_ASPECT_RATE)){
            addPreferencesFromResource(R.xml.pref_video1);
        }else{
            addPreferencesFromResource(R.xml.pref_video2);
        }
        addPreferencesFromResource(R.xml.pref_audio);
        if(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_BUTTON_XY)){
            addPreferencesFromResource(R.xml.pref_vpad1);
        }else{
            addPreferencesFromResource(R.xml.pref_vpad2);
        }
        addPreferencesFromResource(R.xml.pref_gamepad);
        // GB/GBC ROM support
        if((EmuEngine.getSupportedRomType() & EmuEngine.ROM_TYPE_GBC) != 0){
            addPreferencesFromResource(R.xml.pref_gbc);
        }
        addPreferencesFromResource(R.xml.pref_other);

        // Without this section the remove-ads key is not in the hierarchy, which is why later
        // lookups of that key check for null.
        if(PurchaseMan.isPurchaseEnabled()){
            addPreferencesFromResource(R.xml.pref_purchase);
        }

        Preference pref;
        pref = findPreference(getString(R.string.pref_key_gamepad_settings));
        // A preference with an intent launches that activity on click with no listener needed.
        pref.setIntent(new Intent(getParent(), GamePadDeviceActivity.class));

        pref = findPreference(getString(R.string.pref_key_vpad_edit_layout_portrait));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Returning true marks the click as handled.
                return true;
            }
        });

        pref = findPreference(getString(R.string.pref_key_vpad_edit_layout_landscape));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return true;
            }
        });

        // Fullscreen governs two dependent checkboxes: they are usable only while it is on, and
        // switching it off also unchecks them so their stored values never stay true while
        // fullscreen is off.
        pref = findPreference(getString(R.string.pref_key_layout_fullscreen));
        if(pref != null){
            CheckBoxPreference hideNavBarPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_layout_hide_navbar));
            CheckBoxPreference clockBatteryPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_layout_clock_battery));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value arrives as an Object and is read through its text, so anything
                    // whose text is not "true" (ignoring case) counts as unchecked.
                    boolean checked = Boolean.valueOf(newValue.toString());
                    if(checked){
                        hideNavBarPref.setEnabled(true);
                        clockBatteryPref.setEnabled(true);
                    }else{
                        hideNavBarPref.setEnabled(false);
                        hideNavBarPref.setChecked(false);
                        clockBatteryPref.setEnabled(false);
                        clockBatteryPref.setChecked(false);
                    }
                    // Returning true lets the new value be stored.
                    return true;
                }
            });
            // The change listener fires only on later changes, so the same state is applied once
            // here for a screen opened with fullscreen already off.
            if(!((CheckBoxPreference)pref).isChecked()){
                hideNavBarPref.setChecked(false);
                hideNavBarPref.setEnabled(false);
                clockBatteryPref.setChecked(false);
                clockBatteryPref.setEnabled(false);
            }
        }

        pref = findPreference(getString(R.string.pref_key_purchase_remove_ads));
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startPurchase();
                    return true;
                }
            });
        }

        pref = findPreference(getString(R.string.pref_key_vpad_vibrate_length));
        if(pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value arrives as text and is used as milliseconds, so "40" buzzes the
                    // device for 40 ms as a preview of the chosen length.
                    int vibLen = Integer.parseInt((String) newValue);
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Devices without a vibrator skip the preview, but the value is still saved.
                    if (vibrator != null && vibrator.hasVibrator()) {
                        vibrator.vibrate(vibLen);
                    }
                    return true;
                }
            });
        }

        // Runs after every section has been added, so the remove-ads entry can be found.
        if(PurchaseMan.isPurchaseEnabled()){
            checkPurchase();
        }
    }

    private void showEditLayoutActivity(int mode){
        Intent intent = new Intent(getParent(), EditLayoutActivity.class);
        // The orientation is one of the ActivityInfo screen-orientation constants, passed under
        // the editor's extra key.
        intent.putExtra(EditLayoutActivity.INTENT_ORIENTATION, mode);
        startActivity(intent);
    }

    private void startPurchase(){
        PurchaseMan.startPurchase(getActivity());
    }

    public void checkPurchase(){
        // With ads already turned off, the remove-ads entry is disabled and its summary shows the
        // already-purchased message.
        if(!AdPreferences.getAdsEnabled(getContext())){
            Preference pref;
            pref = findPreference(getString(R.string.pref_key_purchase_remove_ads));
            if(pref != null){
                pref.setEnabled(false);
                pref.setSummary(R.string.msg_already_purchased);
            }
        }
    }
}
