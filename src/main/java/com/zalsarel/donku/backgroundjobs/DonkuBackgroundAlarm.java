/*
 * Keeps one instance per process that schedules and cancels one-shot alarms delivered to
 * DonkuAlarmReceiver. Every alarm is built with request code 0 and an intent that differs only in
 * its extras. Extras do not count when the system matches pending intents, so at most one alarm is
 * pending: a new call replaces the earlier one, and cancelAllAlarm matches it whatever its title.
 */
package com.zalsarel.donku.backgroundjobs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class DonkuBackgroundAlarm {
	static DonkuBackgroundAlarm mDonkuBackgroundAlarm;
	
	Context ctx;
	AlarmManager mAlarmManager;
	
	/**
	 * Only the context from the first call is kept for the instance's lifetime; contexts passed
	 * later are ignored. Creation is not synchronized.
	 */
	public static DonkuBackgroundAlarm Instance(Context context){
		if(mDonkuBackgroundAlarm==null){
			mDonkuBackgroundAlarm = new DonkuBackgroundAlarm();
			mDonkuBackgroundAlarm.setContext(context);
		}
			
		return mDonkuBackgroundAlarm;
	}
	
	public void setContext(Context c){
		ctx = c;
	}
	
	public void setDonkuAlarmInterval(String title,String desc,int second,boolean repeat){
		Log.v("Unity", "setDonkuAlarmInterval "+title);
		mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(ctx, DonkuAlarmReceiver.class);
		alarmIntent.putExtra("title", title);
		alarmIntent.putExtra("desc", desc);
		alarmIntent.putExtra("period", second);
		alarmIntent.putExtra("repeat", repeat);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The alarm uses time since boot and wakes the device. For example, second = 10 fires
		// 10000 ms after now. The product is computed in int, so second must stay below 2147484 to
		// keep its value.
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+(second*1000), alarmPendingIntent);
	}
	
	public void cancelAllAlarm (){
		mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(ctx, DonkuAlarmReceiver.class);
		// FLAG_UPDATE_CURRENT finds the pending intent set by setDonkuAlarmInterval when one
		// exists, and that is the one handed to cancel.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(alarmPendingIntent!=null)
			mAlarmManager.cancel(alarmPendingIntent);
	}
	
}
