/*
 * Shows the about screen: the toolbar and one text made by filling the msg_about string with the
 * app's name from EnvironmentMan and the build's version name.
 */
package com.dormevex.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.johngbalite.BuildConfig;
import com.dormevex.utils.EnvironmentMan;

public class AboutActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setToolBar(R.id.toolbar);

        String appName = EnvironmentMan.getAppName(this);
        ((TextView) findViewById(R.id.about_textview)).setText(
                String.format(getString(R.string.msg_about), appName, BuildConfig.VERSION_NAME));
    }
}
