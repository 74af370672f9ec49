/*
 * Static device queries: API-level checks, whether touch input is available, the default ROM
 * folder, and whether the screen is at least twice as long as it is wide. It also starts a service
 * in the way that suits the API level, reads the app name and picks a notification icon by package
 * name.
 */
package com.dormevex.utils;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.dormevex.emu.R;
import com.dormevex.grant.DirGrantMan;

public class EnvironmentMan {
    public static boolean isHoneycombOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitkatOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isNougatOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isNougat1OrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isOreoOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidQOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }

    public static boolean isAndroidROrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

    public static boolean isExistTouchScreen(Context context){
        UiModeManager uiManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        // TV mode reports no touch screen even if the touch feature is present.
        if(uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION){
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static String getDefaultRomDir(){
        // With legacy external storage the default is the filesystem root; otherwise it is the
        // save folder DirGrantMan provides.
        if(DirGrantMan.isExternalStorageLegacy()){
            return "/";
        }else{
            return DirGrantMan.getDefSaveDir();
        }
    }

    public static boolean hasRoundedCornersDisplay(Context context){
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Point point = new Point();
        display.getRealSize(point);

        // Uses the full real display size; for example, 2160x1080 gives a ratio of 2.0 and returns
        // true, while 1920x1080 gives about 1.78 and returns false.
        int largeSize = point.y > point.x ? point.y : point.x;
        int shortSize = point.y > point.x ? point.x : point.y;

        return ((float)largeSize / (float)shortSize) >= 2.0 ? true : false;
    }

    public static ComponentName startService(Context context, Intent intent) {
        ComponentName result;
        if(isOreoOrLater()){
            // From Oreo on, a service started this way must call startForeground soon after, as
            // the platform requires.
            result = context.startForegroundService(intent);
        }else {
            result = context.startService(intent);
        }
        return result;
    }

    public static String getAppName(Context context){
        // Looked up by name at run time, so the running package's own app_name string is used.
        int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        return context.getString(appNameId);
    }

    public static int getNotifyIconId(Context context){
        String pkgName = context.getPackageName();

        // Four pairs of package names each map to a console icon; any other package gets the
        // generic notification icon.
        if(pkgName.equals("com.dormevex.johngba") || pkgName.equals("com.dormevex.johngbalite")){
            return R.drawable.icon_a_gba;
        }else if(pkgName.equals("com.dormevex.johngbc") || pkgName.equals("com.dormevex.johngbclite")){
            return R.drawable.icon_a_gbc;
        }else if(pkgName.equals("com.dormevex.johnsnes") || pkgName.equals("com.dormevex.johnsneslite")){
            return R.drawable.icon_a_sfc;
        }else if(pkgName.equals("com.dormevex.johnnes") || pkgName.equals("com.dormevex.johnneslite")){
            return R.drawable.icon_a_nes;
        }
        return R.drawable.icon_notify;
    }
}
