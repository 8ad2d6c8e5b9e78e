/*
 * Turns a scheduled broadcast into a notification. It reads the title, text, period and repeat
 * flag from the intent's extras and posts a notification that opens the app's launch activity.
 * When repeat is set it schedules the same alarm again, so a repeating reminder is a chain of
 * one-shot alarms.
 */
package com.zalsarel.donku.backgroundjobs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalsarel.donku.runner.R;

public class DonkuAlarmReceiver  extends BroadcastReceiver{

	/**
	 * Shared by every receiver instance in the process and pre-incremented before use, so the
	 * first id is 1. Each alarm therefore adds a new notification instead of replacing the last
	 * one. The count restarts when the process does.
	 */
	static int id = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String desc = intent.getStringExtra("desc");
		// A missing period falls back to 10 seconds, and that value is what the next alarm in a
		// repeating chain uses.
		int second = intent.getIntExtra("period",10);
		boolean repeat = intent.getBooleanExtra("repeat",false);
		
		Intent i = context.getPackageManager().getLaunchIntentForPackage("com.zalsarel.donku");
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context);
    	
    	mBuilder.setContentTitle(title)
	        .setContentText(desc).setSmallIcon(R.drawable.icon512)
	        .setContentIntent(resultPendingIntent);
    	mBuilder.setVibrate(new long[] { 1000 });
    	
    	mNotifyManager.notify(++id, mBuilder.build());
    	
    	if(repeat){
    		// Passes repeat as true so the next alarm carries the flag again and the chain
    		// continues until the alarm is cancelled.
    		DonkuBackgroundAlarm.Instance(context).setDonkuAlarmInterval(title,desc,second,true);
    	}
	}
}
