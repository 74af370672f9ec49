/*
 * Follows NotifyService through a game's life. Starting the game starts the service, whose
 * foreground notification names the ROM and has no picture until pausing the game saves the auto
 * state. Removing the task closes the core and stops the service. Robolectric only records a
 * started service, so it is built by hand from the recorded intent.
 */
package com.dormevex.service;

import android.app.Notification;
import android.content.Intent;

import com.dormevex.TestHost;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.LiteEmuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    @Test
    public void theRunningRomIsNotifiedWithItsPictureAndClosesWithTheTask() throws Exception {
        TestHost.install();
        ActivityController<LiteEmuActivity> game = TestHost.startGame("Moon Quest", false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());

        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, started).create();
        Notification first = shadowOf(service.get()).getLastForegroundNotification();
        // The title is the upper-case name, not the file name given to startGame.
        assertEquals("MOON QUEST", first.extras.getString(Notification.EXTRA_TITLE));
        assertNull(first.getLargeIcon());

        // leaving the screen saves the auto state, whose picture the refreshed notification shows
        game.pause();
        TestHost.settle();
        Notification refreshed = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(refreshed.getLargeIcon());

        // Called directly with an empty intent; the core must be closed and the service stopped
        // before the game itself is destroyed.
        service.get().onTaskRemoved(new Intent());
        assertFalse(EmuEngine.isOpened());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        game.stop().destroy();
    }
}
