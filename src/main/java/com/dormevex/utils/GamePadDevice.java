/*
 * Keeps one profile's fields in memory and stores each under keys prefixed by its save id and a
 * dot, such as "3.name" or "3.key5", in a preference file of their own. A counter under next_id
 * hands out the ids. The constructor builds the button list from the engine's capability flags,
 * and keyN entries are matched to buttons by their index in that list. isDevice compares a
 * device's name and descriptor, as returned by the two static helpers, against the profile.
 */
package com.dormevex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One controller profile: which device (by descriptor, or name), for which player, and the key
 * code of each button. Profiles are saved in their own preferences under a save id.
 */
public class GamePadDevice {
    private static final String PREFS = "gamepad_device";
    private static final String KEY_NEXT_ID = "next_id";

    /** A button of the pad: a key bit of pad 1, or a message to the game screen. */
    public static class Button {
        public final int resId;
        /**
         * Bit of this button in pad 1's key mask, or 0 for a button that sends a message instead.
         */
        public final int keyBit;
        public final int message;
        /**
         * Assigned key code; 0 means none.
         */
        public int keyCode = 0;

        Button(int resId, int keyBit, int message) {
            this.resId = resId;
            this.keyBit = keyBit;
            this.message = message;
        }
    }

    private final Context mContext;
    /**
     * -1 marks a profile that was never saved or has been cleared; savePreferences then assigns an
     * id.
     */
    private int mSaveId = -1;
    private String mName = "";
    private String mDeviceName = "";
    private String mDescriptor = "";
    private boolean mEnable = true;
    private boolean mMoga = false;
    /**
     * Index into getPlayerName's names: 0 auto, 1 player 1, 2 player 2.
     */
    private int mPlayer = 0;
    private final List<Button> mButtons = new ArrayList<Button>();

    public GamePadDevice(Context context) {
        mContext = context.getApplicationContext();
        // Read on each construction, so the X/Y and L/R buttons appear only when the engine
        // reports them.
        int flags = EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL);
        // The order of these adds fixes each button's keyN index, so inserting a button in the
        // middle would shift the saved keys of every button after it.
        mButtons.add(new Button(R.string.title_gamepad_button_up, 0x10, 0));
        mButtons.add(new Button(R.string.title_gamepad_button_down, 0x20, 0));
        mButtons.add(new Button(R.string.title_gamepad_button_left, 0x40, 0));
        mButtons.add(new Button(R.string.title_gamepad_button_right, 0x80, 0));
        mButtons.add(new Button(R.string.title_gamepad_button_a, 0x1, 0));
        mButtons.add(new Button(R.string.title_gamepad_button_b, 0x2, 0));
        if ((flags & EmuEngine.FLAG_BUTTON_XY) != 0) {
            mButtons.add(new Button(R.string.title_gamepad_button_x, 0x400, 0));
            mButtons.add(new Button(R.string.title_gamepad_button_y, 0x800, 0));
        }
        if ((flags & EmuEngine.FLAG_BUTTON_LR) != 0) {
            mButtons.add(new Button(R.string.title_gamepad_button_l, 0x100, 0));
            mButtons.add(new Button(R.string.title_gamepad_button_r, 0x200, 0));
        }
        mButtons.add(new Button(R.string.title_gamepad_button_start, 0x8, 0));
        mButtons.add(new Button(R.string.title_gamepad_button_select, 0x4, 0));
        // From here on, buttons have no key bit and carry a message code instead.
        mButtons.add(new Button(R.string.title_gamepad_button_menu, 0, 104));
        mButtons.add(new Button(R.string.title_gamepad_button_quick_save, 0, 101));
        mButtons.add(new Button(R.string.title_gamepad_button_quick_load, 0, 102));
        mButtons.add(new Button(R.string.title_gamepad_button_fast_forward, 0, 103));
        mButtons.add(new Button(R.string.title_gamepad_button_screenshot, 0, 100));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every saved profile; none gives an empty array. */
    public static GamePadDevice[] loadPreferences(Context context) {
        List<GamePadDevice> devices = new ArrayList<GamePadDevice>();
        // Every saved profile has a name key, so exactly one entry per profile ends in .name, and
        // the number before the first dot is its save id; "7.name", for example, loads profile 7.
        // The order is the map's iteration order.
        for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(".name")) {
                GamePadDevice device = new GamePadDevice(context);
                device.loadPreferences(context, Integer.parseInt(key.substring(0, key.indexOf('.'))));
                devices.add(device);
            }
        }
        return devices.toArray(new GamePadDevice[devices.size()]);
    }

    /**
     * Keys missing from the file fall back to defaults: empty strings, enabled, not MOGA, player
     * auto, and key 0 for each button.
     */
    public void loadPreferences(Context context, int saveId) {
        SharedPreferences prefs = getPreferences(context);
        String p = saveId + ".";
        mSaveId = saveId;
        mName = prefs.getString(p + "name", "");
        mDeviceName = prefs.getString(p + "device_name", "");
        mDescriptor = prefs.getString(p + "descriptor", "");
        mEnable = prefs.getBoolean(p + "enable", true);
        mMoga = prefs.getBoolean(p + "moga", false);
        mPlayer = prefs.getInt(p + "player", 0);
        // Reads as many keyN entries as this instance has buttons, so a profile saved with fewer
        // buttons gets 0 for the rest.
        for (int i = 0; i < mButtons.size(); i++) {
            mButtons.get(i).keyCode = prefs.getInt(p + "key" + i, 0);
        }
    }

    /** An unsaved profile gets the next free save id. */
    public void savePreferences(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Taking next_id and writing its increment in the same commit keeps ids from repeating;
        // ids of cleared profiles are not reused.
        if (mSaveId == -1) {
            mSaveId = prefs.getInt(KEY_NEXT_ID, 0);
            editor.putInt(KEY_NEXT_ID, mSaveId + 1);
        }
        String p = mSaveId + ".";
        editor.putString(p + "name", mName);
        editor.putString(p + "device_name", mDeviceName);
        editor.putString(p + "descriptor", mDescriptor);
        editor.putBoolean(p + "enable", mEnable);
        editor.putBoolean(p + "moga", mMoga);
        editor.putInt(p + "player", mPlayer);
        for (int i = 0; i < mButtons.size(); i++) {
            editor.putInt(p + "key" + i, mButtons.get(i).keyCode);
        }
        // commit writes synchronously, so a following loadPreferences sees these values.
        editor.commit();
    }

    public void clearPreferences(Context context) {
        if (mSaveId == -1) return;
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // Matches the id followed by a dot, so clearing id 1 leaves the keys of id 11 alone.
            if (key.startsWith(mSaveId + ".")) editor.remove(key);
        }
        editor.commit();
        // Back to unsaved, so saving this object again gives it a new id.
        mSaveId = -1;
    }

    public int getSaveId() { return mSaveId; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public boolean getEnable() { return mEnable; }
    public void setEnable(boolean enable) { mEnable = enable; }
    public String getDeviceName() { return mDeviceName; }
    public void setDeviceName(String deviceName) { mDeviceName = deviceName == null ? "" : deviceName; }
    public String getDescriptor() { return mDescriptor; }
    public void setDescriptor(String descriptor) { mDescriptor = descriptor == null ? "" : descriptor; }
    public boolean getMoga() { return mMoga; }
    public void setMoga(boolean moga) { mMoga = moga; }
    public int getPlayer() { return mPlayer; }
    public void setPlayer(int player) { mPlayer = player; }
    public List<Button> getButtons() { return mButtons; }

    public String getPlayerName() {
        int[] names = {R.string.title_gamepad_player_auto, R.string.title_gamepad_player1, R.string.title_gamepad_player2};
        return mContext.getString(names[mPlayer]);
    }

    /** Whether a key of this device belongs to this profile: by descriptor when both have one. */
    public boolean isDevice(boolean moga, String deviceName, String descriptor) {
        // A disabled profile, or one for the other kind of controller, matches nothing.
        if (!mEnable || mMoga != moga) return false;
        // When both descriptors are present they alone decide; otherwise the names must match and
        // the stored name must be non-empty. For example, a stored descriptor with an empty
        // incoming one falls through to comparing names.
        if (!mDescriptor.isEmpty() && !descriptor.isEmpty()) return mDescriptor.equals(descriptor);
        return !mDeviceName.isEmpty() && mDeviceName.equals(deviceName);
    }

    @Override
    public String toString() {
        return mName;
    }

    public static String getInputDeviceName(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // Both helpers return "" for an unknown device id or a null value, so isDevice can compare
        // without null checks.
        return device == null || device.getName() == null ? "" : device.getName();
    }

    public static String getInputDeviceDescriptor(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        return device == null || device.getDescriptor() == null ? "" : device.getDescriptor();
    }
}
