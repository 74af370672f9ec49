/*
 * Answers requests from the sync app in the background: one action broadcasts the GBA ROM list
 * through DbxConnect, another marks the ROM list for a rescan. IntentService handles each intent
 * in turn on a worker thread. On Jelly Bean and later the service stays in the foreground, with an
 * ongoing notification, for the length of each intent.
 */
package com.dormevex.common;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import com.dormevex.activity.RomListActivity;
import com.dormevex.johngbalite.R;
import com.dormevex.service.NotifyService;
import com.dormevex.utils.EnvironmentMan;

public class DbxConnectService extends IntentService{
	/**
	 * Action names are prefixed with this class's full name; any other action only shows and
	 * removes the notification.
	 */
	private static final String ACTION_QUERY_ROMLIST = DbxConnectService.class.getName() + ".QUERY_ROMLIST";
	private static final String ACTION_SET_SEARCH_FLAG = DbxConnectService.class.getName() + ".QUERY_SET_SEARCH_FLAG";

	public DbxConnectService(){
		super( DbxConnectService.class.getName() );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showNotification();

		String action = intent.getAction();
		if( action.equals( ACTION_QUERY_ROMLIST ) ){
			DbxConnect.sendRomListIntent( this );
		}else if( action.equals( ACTION_SET_SEARCH_FLAG ) ){
			RomListActivity.setRescan( this, true );
		}

		deleteNotification();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification(){
		if( !EnvironmentMan.isJellyBeanOrLater() ){
			return;
		}
		Notification.Builder builder = new Notification.Builder( this );
		builder.setOngoing( true );
		builder.setSmallIcon( R.drawable.icon_a );
		builder.setContentTitle( getString( R.string.app_name ) );
		builder.setContentText( getString( R.string.msg_notify_title ) );
		if( EnvironmentMan.isOreoOrLater() ){
			// From Oreo on a notification needs a channel; the app's channel "Main" is registered
			// here, since no game may have run yet.
			NotifyService.createNotificationChannel( this );
			builder.setChannelId( "Main" );
		}
		Notification notification = builder.build();
		// Notification id 2 marks this foreground notification, which stopForeground(true) in
		// deleteNotification removes again.
		startForeground( 2, notification );
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void deleteNotification(){
		if( !EnvironmentMan.isJellyBeanOrLater() ){
			return;
		}
		stopForeground( true );
	}
}
