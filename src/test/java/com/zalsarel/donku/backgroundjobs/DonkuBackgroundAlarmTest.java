/*
 * Tests that the background alarm schedules a wakeup, posts its notification when fired, re-arms
 * only when asked, and cancels cleanly. Each test starts from a fresh singleton and a package
 * manager that knows the game's launcher activity. The fire helper sends the alarm's PendingIntent
 * and runs the main looper, so the receiver has finished by the time the test asserts.
 */
package com.zalsarel.donku.backgroundjobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsarel.donku.runner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DonkuBackgroundAlarmTest {

	/**
	 * Must match the component that setUp registers and the one the notification's tap intent is
	 * expected to name.
	 */
	private static final ComponentName GAME = new ComponentName("com.zalsarel.donku", "com.zalsarel.donku.MainActivity");

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// Clears the static singleton so Instance(app) builds a new object instead of reusing one
		// from an earlier test.
		DonkuBackgroundAlarm.mDonkuBackgroundAlarm = null;
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(GAME);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(GAME, launcher);
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
		alarm.operation.send();
		// Without idling, the broadcast would still be queued and no notification would exist yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firedAlarmPostsTheNotificationAndSetsTheNext() throws Exception {
		DonkuBackgroundAlarm.Instance(app).setDonkuAlarmInterval("Run", "Time to run", 10, true);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// Equality holds exactly because Robolectric's clock stays still until the test advances
		// it.
		assertEquals(SystemClock.elapsedRealtime() + 10000, alarm.triggerAtTime);

		fire(alarm);
		Notification n = shadowOf(app.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0);
		assertEquals("Run", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Time to run", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon512, n.icon);
		assertArrayEquals(new long[] {1000}, n.vibrate);
		assertEquals(GAME, shadowOf(n.contentIntent).getSavedIntent().getComponent());

		// getNextScheduledAlarm removes the alarm it returns, so this one is the alarm set while
		// firing. It is still 10,000 ms out because the clock did not move.
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 10000, next.triggerAtTime);
	}

	@Test
	public void alarmWithoutRepeatSetsNoNext() throws Exception {
		DonkuBackgroundAlarm.Instance(app).setDonkuAlarmInterval("Run", "Time to run", 10, false);
		fire(alarms.getNextScheduledAlarm());
		// The only alarm was taken above, and firing without repeat set no new one.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void cancelRemovesThePendingAlarm() {
		DonkuBackgroundAlarm.Instance(app).setDonkuAlarmInterval("Run", "Time to run", 10, true);
		DonkuBackgroundAlarm.Instance(app).cancelAllAlarm();
		// The alarm is cancelled before it ever fires, so nothing remains scheduled.
		assertNull(alarms.getNextScheduledAlarm());
	}
}
