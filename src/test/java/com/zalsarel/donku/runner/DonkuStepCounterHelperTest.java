package com.zalsarel.donku.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DonkuStepCounterHelperTest {

	private Application app;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private Sensor accelerometer;
	private DonkuStepCounterHelper helper;
	private DonkuService service;

	@Before
	public void setUp() {
		DonkuStepCounterHelper.mDonkuStepCounterHelper = null;
		DonkuStepCounterHelper.context = null;
		LocationHelper.mLocationHelper = null;
		app = RuntimeEnvironment.getApplication();
		sensorManager = app.getSystemService(SensorManager.class);
		locationManager = app.getSystemService(LocationManager.class);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		helper = DonkuStepCounterHelper.Instance();
	}

	/** What BIND_AUTO_CREATE does on a device: the service is created and its binder handed back. */
	private void bind() {
		service = Robolectric.buildService(DonkuService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DonkuService.class), service.onBind(null));
		helper.init(app);
		helper.startBindService();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Same value on all three axes, so each sample moves the detector by the same amount. */
	private void accelerate(float... samples) {
		for (float a : samples) {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {a, a, a}).build());
		}
	}

	private void fix(double latitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(20);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private void enableNetworkProvider() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void bindingConnectsToTheCreatedService() {
		bind();
		assertTrue(helper.isBindedService());
		assertSame(service, helper.mRunningService);
	}

	@Test
	public void eachFullSwingAfterTheFirstCountsOneStep() {
		bind();
		// The first swings only seed the extremes; then each full swing (down and up) is one step.
		accelerate(0, 10, 0, 10, 0, 10, 0, 10);
		assertEquals(3, helper._getStepsJNI());
	}

	@Test
	public void swingsAtTheLimitOrNotComparableToTheLastCountNoStep() {
		bind();
		// 1.875 m/s² moves the detector by exactly 7.5 units: noise.
		accelerate(0, 1.875f, 0, 1.875f, 0, 1.875f, 0, 1.875f);
		assertEquals(0, helper._getStepsJNI());
		// Swings of 40 units (the first is too large beside the 7.5 before it), then of 120 (the
		// first is too large beside the 40s), then one of 20 (too small beside the 120s).
		accelerate(10, 0, 10, 0, -20, 10, -20, -15, -20);
		assertEquals(2, helper._getStepsJNI());
	}

	@Test
	public void distanceSumsKilometresBetweenFixesAfterTheFirst() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		enableNetworkProvider();
		bind();
		fix(10.00);
		assertEquals(0, helper._distanceJNI(), 0);
		assertEquals(10.00, LocationHelper.Instance(app).getLocation().getLatitude(), 0);
		fix(10.01);
		fix(10.02);
		// 0.01° of latitude on a 6378.1 km radius is 1.1132 km.
		assertEquals(2.2263, helper._distanceJNI(), 0.001);
		assertEquals(10.02, LocationHelper.Instance(app).getLocation().getLatitude(), 0);
		// A destroyed service leaves no location updates behind; the next one requests its own.
		service.onDestroy();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		bind();
		fix(10.03);
		assertEquals(10.03, LocationHelper.Instance(app).getLocation().getLatitude(), 0);
	}

	@Test
	public void noFixArrivesWithoutFineLocation() {
		enableNetworkProvider();
		bind();
		fix(10.00);
		fix(10.01);
		assertNull(LocationHelper.Instance(app).getLocation());
		assertEquals(0, helper._distanceJNI(), 0);
	}

	@Test
	public void durationCountsMillisecondsSinceBinding() throws InterruptedException {
		bind();
		Thread.sleep(50);
		long duration = helper._getdurationJNI();
		assertTrue(duration >= 50 && duration < 60000);
		// A service that was also started (as by the boot receiver) outlives the unbind; the next
		// session counts from the stop.
		helper.stopBindService();
		helper.startBindService();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(helper._getdurationJNI() < 60000);
	}

	@Test
	public void stopResetsTheCountersUnbindsAndTheGettersGiveZero() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		enableNetworkProvider();
		bind();
		accelerate(0, 10, 0, 10, 0, 10);
		fix(10.00);
		fix(10.01);
		helper.stopBindService();
		assertFalse(helper.isBindedService());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(0, service.getServiceBinder().getSteps(), 0);
		assertEquals(0, service.getServiceBinder().distance(), 0);
		assertEquals(0, helper._getStepsJNI());
		assertEquals(0, helper._distanceJNI(), 0);
		assertEquals(0, helper._getdurationJNI());
	}

	@Test
	public void supportNeedsInitAndAStepCounter() {
		assertFalse(helper._IsSupportJNI());
		helper.init(app);
		assertFalse(helper._IsSupportJNI());
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		assertTrue(helper._IsSupportJNI());
	}

	@Test
	public void bootBroadcastStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DonkuService.class.getName(), started.getComponent().getClassName());
	}
}
