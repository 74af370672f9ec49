package com.dormevex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as the system would do it: the shared storage's documents provider, the
 * document pickers a user answers, and GBA ROM files to play.
 */
public final class TestHost {
    private TestHost() {
    }

    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Registers the storage's documents provider, and makes it known as one. The app's own statics
     * outlive a test in this JVM, so what one test left open is put back first.
     */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        dalvik.system.CloseGuard.setEnabled(false);
        com.dormevex.utils.RomStateUtil.closeROM(app);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.dormevex.grant.DirGrantMan.class, "mDialog", null);
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.providerInfo = info;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
    }

    /** The state after the first run's grant: the folder Dormevex exists and is granted. */
    public static void grantDataDir() {
        new File(storage(), "Dormevex").mkdirs();
        com.dormevex.grant.DirGrantMan.takeDataDirPermission(RuntimeEnvironment.getApplication(), treeUri("Dormevex"));
    }

    /** A device where ads run: a touch screen and 2 GiB of memory. */
    public static void adPlatform() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, true);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Runs the main looper while the app's worker threads finish. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The raw path the app keeps for a document under a granted tree. */
    public static String treeDocument(String tree, String path) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(tree), "primary:" + path).toString();
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
    }

    public static Uri documentUri(String path) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
    }

    /**
     * Answers the picker the activity started last, as a user who picks the given folder or file
     * of the storage (a folder to create is made first). Returns false when none was started.
     */
    public static boolean answerPicker(ActivityController<? extends Activity> controller, String path) {
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) return false;
        String action = started.intent.getAction();
        Uri result;
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            new File(storage(), path).mkdirs();
            result = documentUri(path);
        } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            result = treeUri(path);
        } else {
            result = documentUri(path);
        }
        controller.pause().stop();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(result)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        controller.restart().start().resume();
        return true;
    }

    /**
     * The game screen as the library starts it: a ROM in the granted data folder, prepared by
     * RomStateUtil.preOpen, then LiteEmuActivity with its extras, in focus.
     */
    public static ActivityController<com.dormevex.johngbalite.LiteEmuActivity> startGame(String name, boolean autoLoad) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        grantDataDir();
        File file = new File(storage(), "Dormevex/game/" + name + ".gba");
        if (!file.exists()) makeGbaRom(file, name.toUpperCase(), 0x4000);
        com.dormevex.fileutils.FileEx rom = com.dormevex.fileutils.FileEx.fromPath(app, treeDocument("Dormevex", "Dormevex/game/" + name + ".gba"));
        com.dormevex.utils.FileNameMan.makeDirs(app);
        com.dormevex.utils.RomStateUtil.preOpen(app, rom, 8);
        Intent intent = new Intent(app, com.dormevex.johngbalite.LiteEmuActivity.class)
                .putExtra("Path", rom.getRawPath()).putExtra("Type", 8).putExtra("AutoLoad", autoLoad);
        ActivityController<com.dormevex.johngbalite.LiteEmuActivity> controller = Robolectric.buildActivity(com.dormevex.johngbalite.LiteEmuActivity.class, intent).setup();
        settle();
        controller.windowFocusChanged(true);
        settle();
        return controller;
    }

    /** A GBA ROM: a header with the title and a valid complement check, then filler. */
    public static File makeGbaRom(File file, String title, int size) throws IOException {
        byte[] rom = new byte[Math.max(size, 0xC0)];
        for (int i = 0xC0; i < rom.length; i++) rom[i] = (byte) (i * 7 + title.length());
        byte[] name = title.getBytes("US-ASCII");
        System.arraycopy(name, 0, rom, 0xA0, Math.min(12, name.length));
        rom[0xB2] = (byte) 0x96;
        int check = 0;
        for (int i = 0xA0; i <= 0xBC; i++) check -= rom[i];
        rom[0xBD] = (byte) (check - 0x19);
        return write(file, rom);
    }
}
