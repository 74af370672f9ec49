/*
 * Shows the settings: the toolbar and a SettingFragment put into the setting_content container.
 */
package com.dormevex.activity;

import android.os.Bundle;

import com.dormevex.emu.R;
import com.dormevex.ui.SettingFragment;

/**
 * Hosts the settings screens of SettingFragment.
 */
public class SettingActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setToolBar(R.id.toolbar);

        // On recreation the fragment manager restores the fragment itself, so one is only added
        // when there is no saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.setting_content, new SettingFragment()).commit();
        }
    }
}
