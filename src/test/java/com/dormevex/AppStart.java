/*
 * Runs the app's first launch under Robolectric the way the launcher does it, driving each step by
 * idling the main looper while the app's worker threads run. The ROM files are written before the
 * activity is built, so they are already there when the library looks for them. print walks the
 * visible view tree of the activity, and of a showing dialog, printing non-empty texts. save draws
 * the decor view into a bitmap and writes it as a PNG.
 */
package com.dormevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevex.activity.RomListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the launcher activity started as the system starts it, here on Robolectric.
 * The host registers the storage's documents provider; the user has copied two ROMs into the
 * folder Dormevex and, on the first run, opens it when the app asks. Each screen is printed, and
 * the last one is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Must come first: it resets statics that an earlier test in this JVM left behind and
        // registers the documents provider that the folder grant goes through.
        TestHost.install();
        // The two ROMs differ in title and size (0x4000 and 0x8000 bytes), so the library shows
        // two distinct entries.
        TestHost.makeGbaRom(new File(TestHost.storage(), "Dormevex/game/Star Rally.gba"), "STAR RALLY", 0x4000);
        TestHost.makeGbaRom(new File(TestHost.storage(), "Dormevex/game/Moon Quest.gba"), "MOON QUEST", 0x8000);

        // MAIN with the LAUNCHER category and an explicit component, as the launcher's own intent
        // carries them.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dormevex.johngbalite", RomListActivity.class.getName());
        // setup takes the activity through create, start, resume and visible, so its first screen
        // is drawn.
        ActivityController<RomListActivity> controller = Robolectric.buildActivity(RomListActivity.class, launcher).setup();
        settle();
        print("first run", controller.get());

        // the user taps Next on the data-folder dialog and opens the folder Dormevex
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The data-folder dialog shows only while no folder is granted; when it is absent, the run
        // goes straight on to the library.
        if (dialog != null && dialog.isShowing()) {
            ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            settle();
            // Answers the folder picker the dialog started with the tree of the folder Dormevex,
            // pausing and resuming the activity around the result.
            TestHost.answerPicker(controller, "Dormevex");
            settle();
        }
        print("ROM library", controller.get());
        save(controller.get(), new File("target/start.png"));
    }

    /**
     * Twenty rounds of idling the main looper with 50 ms sleeps give about one second for worker
     * threads to post results; the last idle runs whatever the final sleep let them post.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The dialog is taken from ShadowDialog, so it is the latest one created, and its texts are
     * printed one indent deeper than the activity's.
     */
    private static void print(String title, Activity activity) {
        System.out.println("== " + title + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, so only texts a user would see are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Math.max keeps each side at least 1 px, because Bitmap.createBitmap rejects a zero width
        // or height, as on a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + file);
    }
}
