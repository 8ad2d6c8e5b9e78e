/*
 * Runs a background service that counts steps from the accelerometer and sums the distance between
 * location fixes. Accelerometer events feed a peak detector in onSensorChanged, which raises the
 * binder's totalSteps. LocationHelper hands each fix to OnLocationChange, which adds the
 * kilometres moved. The binder holds these counters and the start time, and clients read them
 * through it. onDestroy undoes what onCreate set up: the sensor listener, the periodic runnable
 * and the location updates.
 */
package com.zalsarel.donku.runner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

public class DonkuService extends Service implements SensorEventListener, LocationChangeInterface{
	
	Location lastLocation;
	private Handler handler = new Handler();
	private Context context = this;
	private final int DELAY_DURATION = 5000;
	
	private DonkuBinder serviceBinder = new DonkuBinder();
	private float mYOffset;

	float[] lastAccel = new float[3];
	private Sensor accelSensor;
	private SensorManager mSensorManager;
	private float mLimit = 7.5f;
	/**
	 * The arrays have six slots, but onSensorChanged reads and writes only slot 0.
	 */
	private float mLastValues[] = new float[3 * 2];
	private float mScale[] = new float[2];
	private float mLastDirections[] = new float[3 * 2];
	private float mLastExtremes[][] = {new float[3 * 2], new float[3 * 2]};
	private float mLastDiff[] = new float[3 * 2];
	/**
	 * Holds -1 when no step is pending, otherwise the extreme type (0 minimum, 1 maximum) at which
	 * the last step was counted.
	 */
	private int mLastMatch = -1;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		int h = 480;
		mYOffset = h * 0.5f;
		// With h = 480 the offset is 240. mScale[1] is -240 / 60 = -4, so an axis reading of 9.8
		// maps to 240 - 39.2 = 200.8. The mLimit of 7.5 then needs a swing of about 1.9 m/s² in
		// the averaged axes.
		mScale[0] = -(h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
		mScale[1] = -(h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX)));
		

		LocationHelper.Instance(this).Init();
		// From here each fix reaches OnLocationChange through the shared helper.
		LocationHelper.Instance(this).setDelegate(this);
				
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	
	    mSensorManager.registerListener(this, accelSensor , SensorManager.SENSOR_DELAY_GAME);
	    
	    // Starts the 5-second tick; onDestroy removes it.
	    handler.postDelayed(backgroundRunnable, DELAY_DURATION);
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return this.serviceBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed after a start command, the system restarts the service and
        // redelivers the last intent.
        return START_REDELIVER_INTENT;
    }
	
	@Override
	public void onDestroy() {
	    mSensorManager.unregisterListener(this);
	    handler.removeCallbacks(backgroundRunnable);
	    // Stops the location updates and drops the helper, which holds this service as context and
	    // delegate; the next onCreate makes a new one.
	    LocationHelper.Instance(this).locationManager.removeUpdates(LocationHelper.Instance(this));
	    LocationHelper.mLocationHelper = null;
	    super.onDestroy();
	}
	
	/**
	 * Its fields are private, but the outer service writes them directly from its sensor and
	 * location callbacks.
	 */
	public class DonkuBinder extends Binder {
		private float distance = 0;
		private long startDateTime = 0;
		private float totalSteps = 0;

		DonkuBinder(){
			// The binder is created with the service, so duration counts from service creation
			// until the first reset.
			startDateTime = new Date().getTime();
			Log.v("startDateTime",""+startDateTime);
		}

		DonkuService getService() {
			return (DonkuService.this);
		}
		
		public void reset(){
			distance = 0;
			// The next session, on a service that outlives the unbind, counts from here.
			startDateTime = new Date().getTime();
			totalSteps = 0;
			Log.v("Reset","Reset Service");
		}
		
		public float getSteps(){
			return totalSteps;
		}
		
		public long duration(){
			// Returns milliseconds; seconds and minutes are only logged. For example, 125000 ms
			// logs sec5 mins2.
			long timeInMilliseconds = new Date().getTime() - DonkuService.this.serviceBinder.startDateTime;
			long seconds = timeInMilliseconds / 1000 % 60;
		    long minutes = timeInMilliseconds / 60000;
		    Log.v("detla","sec"+seconds+"mins"+minutes);
			return timeInMilliseconds;
		}
		
		public float distance(){
			return distance;
		}

	}

	public DonkuBinder getServiceBinder(){
		return this.serviceBinder;
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == accelSensor) {
			float vSum = 0;
			for (int i=0 ; i<3 ; i++) {
				// Each axis is mapped through the offset and scale, then the three results are
				// averaged into one value v.
				final float v = mYOffset + event.values[i] * mScale[1];
				vSum +=v;
			}

			int k = 0;
			float v = vSum / 3;

			float direction = (v > mLastValues[k] ? 1 : (v < mLastValues[k] ? -1 : 0));
			// A sign change from the previous direction marks the previous value as an extreme.
			// Rising after falling means it was a minimum (type 0); falling after rising means it
			// was a maximum (type 1).
			if (direction == -mLastDirections[k]) {
				int extType = (direction > 0 ? 0 : 1); // minumum or maximum?
				mLastExtremes[extType][k] = mLastValues[k];
				// The swing between this extreme and the last extreme of the opposite type.
				float diff = Math.abs(mLastExtremes[extType][k] - mLastExtremes[1 - extType][k]);

				if (diff > mLimit) {

					// A step counts only when the swing is close to the previous one and the last
					// count was not at the opposite extreme type. For example, mLastDiff 12 and
					// diff 10 gives 10 > 8 and 12 > 3.3. After a count at a maximum, the next
					// minimum fails isNotContra and resets mLastMatch to -1, so the next maximum
					// can count again. The result is one step per full cycle.
					boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k]*2/3);
					boolean isPreviousLargeEnough = mLastDiff[k] > (diff/3);
					boolean isNotContra = (mLastMatch != 1 - extType);

					if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) {
						this.serviceBinder.totalSteps = this.serviceBinder.getSteps() + 1;
						mLastMatch = extType;
					}
					else {
						mLastMatch = -1;
					}
				}
				// Stored for every extreme, including swings below mLimit.
				mLastDiff[k] = diff;
			}
			mLastDirections[k] = direction;
			mLastValues[k] = v;
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	private Runnable backgroundRunnable = new Runnable(){

 		@Override
 		public void run() {
 			// Logs the same elapsed time as duration(), then reschedules itself every 5 seconds
 			// while the service lives.
 			long timeInMilliseconds = new Date().getTime() - serviceBinder.startDateTime;
 			long seconds = timeInMilliseconds / 1000 % 60;
 		    long minutes = timeInMilliseconds / 60000;
 		    Log.v("detla","sec"+seconds+"mins"+minutes);
			handler.postDelayed(this, DELAY_DURATION);
 		}
		
	};


	@Override
	public void OnLocationChange(Location nowL) {
		// The first fix only sets the reference point. Later fixes add the great-circle kilometres
		// from the previous fix.
		if(lastLocation != null){
			this.serviceBinder.distance = this.serviceBinder.distance + LocationHelper.calculateDistanceBetweenTwoPt(lastLocation, nowL);
		}
		
		lastLocation = nowL;
		
		String msg = String.format("%s - %s", nowL.getLongitude(), nowL.getLatitude());
		Log.v("onLocationChanged", msg);
	}

}
