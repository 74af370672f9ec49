/*
 * Tests two helpers from utils. PreferencesMan reads and writes the default SharedPreferences,
 * where numbers may sit as text, and its setDef methods fill only missing keys. ProgressAsyncTask
 * runs onTask on its own thread and hands the result to onFinish unless cancelled first.
 */
package com.dormevex.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManTest {
    @Test
    public void numbersAreKeptAsTextAndDefaultsNeverOverwrite() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_audio_volume), "75")
                .putString(context.getString(R.string.pref_key_graphics_frame_skip), "often")
                .putInt(context.getString(R.string.pref_key_vpad_size_portrait), 3).commit();
        assertEquals(75, PreferencesMan.getInt(context, R.string.pref_key_audio_volume, 100));
        // "often" is no number, so the default comes back instead of an exception.
        assertEquals(-1, PreferencesMan.getInt(context, R.string.pref_key_graphics_frame_skip, -1));
        // A value stored as an int is read as well as one stored as text.
        assertEquals(3, PreferencesMan.getInt(context, R.string.pref_key_vpad_size_portrait, 2));

        PreferencesMan.setDefInt(context, R.string.pref_key_audio_volume, 100);
        // setDefInt leaves the stored 75 alone.
        assertEquals(75, PreferencesMan.getInt(context, R.string.pref_key_audio_volume, 100));
        PreferencesMan.setDefFloat(context, R.string.pref_key_other_ff_speed, 2.0f);
        // Floats are stored as text, 2.0f as "2.0", read here by the raw key.
        assertEquals("2.0", PreferenceManager.getDefaultSharedPreferences(context).getString("other_ff_speed", null));
        PreferencesMan.setFloat(context, R.string.pref_key_other_ff_speed, 8.0f);
        // A delta of 0 asks for the exact float.
        assertEquals(8.0f, PreferencesMan.getFloat(context, R.string.pref_key_other_ff_speed, 2.0f), 0);

        PreferencesMan.setDefaultPreferences(context);
        assertTrue(PreferencesMan.getAutoLoadState(context));
        assertFalse(PreferencesMan.isDebugEnabled(context));
        // An activity that is only created is enough for setRequestedOrientation.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_layout_orientation), "0").commit();
        PreferencesMan.setRequestedOrientation(activity);
        assertEquals(0, activity.getRequestedOrientation());
    }

    @Test
    public void aCancelledTaskNeverFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> finished = new AtomicReference<>();
        ProgressAsyncTask done = new ProgressAsyncTask(activity, new AsyncTask.Callback() {
            public Object onTask() { return "done"; }
            public void onFinish(Object result) { finished.set(result); }
        });
        done.start();
        // join waits for onTask; onFinish is seen only after the main looper is idled, so it is
        // posted there.
        done.join();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("done", finished.get());

        finished.set(null);
        ProgressAsyncTask cancelled = new ProgressAsyncTask(activity, new AsyncTask.Callback() {
            public Object onTask() { return "late"; }
            public void onFinish(Object result) { finished.set(result); }
        });
        cancelled.start();
        cancelled.join();
        // Cancelled after onTask has already returned but before the posted finish runs, so the
        // result is dropped.
        cancelled.cancel();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(null, finished.get());
        // The latest dialog shown is expected closed by the cancel.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
