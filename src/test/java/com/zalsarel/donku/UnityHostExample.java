/*
 * Plays the game's side of the plug-in inside Robolectric, printing each value the game would
 * read. It first fakes the device: an accelerometer, fine-location permission, an enabled network
 * provider, and a created service whose binder is handed back when the plug-in binds. It then runs
 * a session in order: init, bind, feed accelerometer samples and location fixes, read steps,
 * distance and duration, and stop. Last, it registers a launcher activity, then schedules, fires
 * and cancels a repeating alarm and reads the notification it posts.
 */
package com.zalsarel.donku;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsarel.donku.backgroundjobs.DonkuBackgroundAlarm;
import com.zalsarel.donku.runner.DonkuService;
import com.zalsarel.donku.runner.DonkuStepCounterHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the Unity game's part: calls the plug-in as the game's script does and prints what the game
 * reads. Robolectric stands in for the phone; the lines marked "device" do what a phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Looper main = Looper.getMainLooper();
		SensorManager sensors = app.getSystemService(SensorManager.class);
		LocationManager locations = app.getSystemService(LocationManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer); // device
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // device
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // device
		DonkuService service = Robolectric.buildService(DonkuService.class).create().get(); // device: BIND_AUTO_CREATE
		// Without this binder mapping, the plug-in's bindService would never connect to the
		// service built on the line above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DonkuService.class), service.onBind(null));

		DonkuStepCounterHelper runner = DonkuStepCounterHelper.Instance();
		// Read before init; the helper's own test expects false here.
		System.out.println("supported (asked before init): " + runner._IsSupportJNI());
		runner.init(app);
		runner.startBindService();
		// Runs the main looper so the posted connection callback arrives before isBindedService is
		// read.
		shadowOf(main).idle();
		System.out.println("bound: " + runner.isBindedService());

		for (int i = 0; i < 10; i++) { // device: a short walk
			// The int expression alternates 0 and 10 m/s² on every axis. The step test counts this
			// pattern as one step per full swing after the first.
			float a = i % 2 * 10;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {a, a, a}).build());
		}
		// Fixes are 0.01° of latitude apart on one longitude; the helper test sums two such gaps
		// to about 2.2263 km.
		for (double latitude : new double[] {10.00, 10.01, 10.02}) { // device: three fixes, 5 s apart
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(20);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locations).simulateLocation(fix);
			// Advances the emulated clock five seconds and runs whatever is due, which spaces the
			// fixes apart.
			shadowOf(main).idleFor(Duration.ofSeconds(5));
		}
		System.out.println("steps: " + runner._getStepsJNI());
		System.out.println("distance km: " + runner._distanceJNI());
		System.out.println("duration ms: " + runner._getdurationJNI());
		// Stopping resets the counters to zero, so the readings above must come first.
		runner.stopBindService();

		ComponentName game = new ComponentName("com.zalsarel.donku", "com.zalsarel.donku.MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The alarm test expects the notification's tap intent to name this activity, so it must
		// exist with a MAIN/LAUNCHER filter.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game); // device: the game
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

		// The 10 is in seconds: the alarm test finds the trigger at elapsed realtime plus 10,000
		// ms.
		DonkuBackgroundAlarm.Instance(app).setDonkuAlarmInterval("Donku", "Time for a run", 10, true);
		// Peeking leaves the alarm scheduled; sending its PendingIntent does what the alarm going
		// off would.
		shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send(); // device: it fires
		shadowOf(main).idle();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
		DonkuBackgroundAlarm.Instance(app).cancelAllAlarm();
		// Checks that cancelAllAlarm also removed the follow-up alarm that the repeating one set
		// when it fired.
		System.out.println("alarm pending after cancel: " + (shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null));
	}
}
