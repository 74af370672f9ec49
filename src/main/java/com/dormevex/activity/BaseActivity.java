package com.dormevex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormevex.ui.ThemeMan;

/**
 * Base of the app's screens: the stored theme, the toolbar as action bar, and small helpers.
 */
public class BaseActivity extends AppCompatActivity {
    protected Toolbar mToolBar = null;
    /**
     * When true, onCreate applies the theme ThemeMan stores; set it false before super.onCreate
     * to keep the manifest's theme.
     */
    protected boolean mDefaultTheme = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mDefaultTheme) {
            setTheme(ThemeMan.getThemeId(ThemeMan.getThemeIndex(this)));
        }
        super.onCreate(savedInstanceState);
    }

    protected void setToolBar(int id) {
        mToolBar = (Toolbar) findViewById(id);
        setSupportActionBar(mToolBar);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The result comes back to onActivityResult with requestCode. */
    public void startActivityForResult2(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public float getLayoutDensity() {
        return getResources().getDisplayMetrics().density;
    }

    protected void setFullscreen(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
