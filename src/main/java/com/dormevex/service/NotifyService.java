/*
 * Keeps a foreground notification up for the running emulator session. It shows the current ROM's
 * name, a saved screen image when one loads, and a theme color, and a tap opens RomListActivity.
 * onCreate creates the channel, registers a non-exported receiver for ACTION_SYNC and enters the
 * foreground. Each ACTION_SYNC broadcast rebuilds the notification from the current EmuEngine
 * state and reposts it under the same id. The static showNotification and deleteNotification post
 * or cancel that notification from outside the service, but only on API 34 and later.
 */
package com.dormevex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import com.dormevex.activity.RomListActivity;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomStateUtil;

public class NotifyService extends Service {
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the same instance must serve both
	 * calls.
	 */
	private SyncEventReceiver	mReceiver = new SyncEventReceiver();
	/**
	 * Builder of the notification currently shown; set by showNotificationForService and cleared
	 * when the service leaves the foreground.
	 */
	private Notification.Builder	mBuilder = null;

	/**
	 * On API 26 and later the flags argument is passed through, here RECEIVER_NOT_EXPORTED from
	 * onCreate; older versions use the two-argument overload, which takes no flags.
	 */
	public Intent registerReceiverInternal(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return registerReceiver(receiver, filter, flags);
		} else {
			return registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The channel has to exist before startForeground posts a notification on API 26 and
		// later, so it is created first.
		NotifyService.createNotificationChannel(this);
		IntentFilter filter = new IntentFilter(ACTION_SYNC);
		registerReceiverInternal(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		showNotificationForService();
	}

	@Override
	public void onDestroy() {
		deleteNotificationForService();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Runs when the app's task is removed from recents: the ROM is closed, then the service
		// stops itself so onDestroy tears down the notification and receiver.
		RomStateUtil.closeROM(this);
		stopSelf();
	}

	private void showNotificationForService() {
		mBuilder = createNotificationBuilder(this);
		// Calling startForeground again with the same NOTIFY_ID replaces the shown notification,
		// which is how each sync broadcast refreshes it.
		startForeground(NOTIFY_ID, mBuilder.build());
	}

	private void deleteNotificationForService() {
		// Passing true removes the notification as well as leaving the foreground state.
		stopForeground(true);
		mBuilder = null;
	}

	/**
	 * Returns null when the autosave image for the current ROM cannot be found or loaded, since
	 * any exception is swallowed; the caller then skips the picture style.
	 */
	private static Bitmap loadScreenBitmap(Context context) {
		Bitmap bitmap = null;

		try {
			FileEx file = FileNameMan.getAutoSaveBitmapFile(
					context, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
			bitmap = BitmapUtils.loadBitmap(context, file, null);
		} catch (Exception e) {
			// ignore
		}

		return bitmap;
	}

	private static Notification.Builder createNotificationBuilder(Context context) {
		Intent notificationIntent = new Intent(context, RomListActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse one PendingIntent; API
		// 31 and later require a mutability flag, here FLAG_IMMUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bitmap = loadScreenBitmap(context);

		Notification.Builder builder;
		if (EnvironmentMan.isOreoOrLater()) {
			// The channel id is the notify_channel_name string, the same value
			// createNotificationChannel uses as its id, so both must stay equal.
			builder = new Notification.Builder(context,
					context.getString(R.string.notify_channel_name));
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setOngoing(true);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(EnvironmentMan.getNotifyIconId(context));
		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
			Notification.BigPictureStyle style = new Notification.BigPictureStyle();
			style.bigLargeIcon(bitmap);
			style.bigPicture(bitmap);
			builder.setStyle(style);
		}

		final String romName = EmuEngine.getCurROMName();
		// From API 24 the ROM name is the title and a fixed message is the text; earlier versions
		// use the app name as the title and append a running message to the ROM name.
		if (EnvironmentMan.isNougatOrLater()) {
			builder.setContentTitle(romName);
			builder.setContentText(context.getString(R.string.msg_notify_content));
		} else {
			builder.setContentTitle(EnvironmentMan.getAppName(context));
			builder.setContentText(romName + " " + context.getString(R.string.msg_notify_running));
		}
		int color = ThemeMan.getRomThemeColor(context, EmuEngine.getCurROMType());
		// API 26 and later get a colorized background in the ROM's theme color; API 25 only gets
		// the accent color, and older versions no color at all.
		if (EnvironmentMan.isOreoOrLater()) {
			builder.setColor(color);
			builder.setColorized(true);
		} else if (EnvironmentMan.isNougat1OrLater()) {
			builder.setColor(color);
		}

		return builder;
	}

	private class SyncEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNotificationForService();
		}
	}

	// Notification
	private static final int NOTIFY_ID = 1;
	/**
	 * Resolves to the class name plus ".SYNC", for example
	 * com.dormevex.service.NotifyService.SYNC; senders must use this constant for the receiver's
	 * filter to match.
	 */
	public static final String ACTION_SYNC = NotifyService.class.getName() + ".SYNC";

	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(
					context.getString(R.string.notify_channel_name),
					context.getString(R.string.title_notify_channel),
					NotificationManager.IMPORTANCE_LOW);
			// VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// Creating a channel whose id already exists only updates its name, so callers can
			// invoke this repeatedly.
			manager.createNotificationChannel(channel);
		}
	}

	public static void showNotification(Context context) {
		// Does nothing below API 34.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return;
		}

		createNotificationChannel(context);

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses NOTIFY_ID, the same id as the foreground notification, so this replaces any
		// notification already shown under it.
		manager.notify(NOTIFY_ID, createNotificationBuilder(context).build());
	}

	public static void deleteNotification(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return;
		}

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not just the one with
		// NOTIFY_ID.
		manager.cancelAll();
	}
}
