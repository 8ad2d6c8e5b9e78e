/*
 * Keeps one process-wide helper that binds to DonkuService and reads its step, time and distance
 * counters. init must supply a context before startBindService. Binding is asynchronous, so the
 * getters return 0 until onServiceConnected sets mRunningService and the flag. stopBindService
 * zeroes the service's counters and then unbinds.
 */
package com.zalsarel.donku.runner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.util.List;

public class DonkuStepCounterHelper {
	
	/**
	 * Static, so the context from the last init is used for binding, unbinding and the sensor
	 * check.
	 */
	static protected Context context = null;
	static protected DonkuStepCounterHelper mDonkuStepCounterHelper;
	
	protected DonkuService mRunningService = null;
	protected boolean isBindingService = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds because the service runs in this process and its onBind returns a
			// DonkuBinder.
			final DonkuService.DonkuBinder binder = (DonkuService.DonkuBinder) service;
			mRunningService = binder.getService();
			isBindingService = true;
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only clears the flag. mRunningService keeps the old reference, but every getter
        	// checks the flag first.
        	isBindingService = false;
        }
    };
    
	
	
	public static DonkuStepCounterHelper Instance(){
		if(mDonkuStepCounterHelper==null){
			mDonkuStepCounterHelper = new DonkuStepCounterHelper();
		}
		return mDonkuStepCounterHelper;
	}
	
	public void init(Context c){
		context=c;
	}
	
	public void startBindService(){
		_bindServiceOnBackground();
	}
	
	public void stopBindService(){
		_StopbindServiceOnBackground();
	}
	
	public boolean isBindedService(){
		return isBindingService;
	}
	
	private void _StopbindServiceOnBackground(){
		// Resets before unbinding, so a service that stays alive starts the next session at zero.
		// This needs an earlier connection, because mRunningService is dereferenced here.
		mRunningService.getServiceBinder().reset();//reset
		isBindingService=false;
		context.unbindService(serviceConnection);
	}
	
	private void _bindServiceOnBackground(){
		Intent intent = new Intent(context, DonkuService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, and its onCreate starts the
		// sensor and location updates.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public int _getStepsJNI(){
		if(isBindingService){
			if(mRunningService !=null ){
				// The float step count is truncated to int.
				return (int)mRunningService.getServiceBinder().getSteps();
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}
	
	public long _getdurationJNI(){
		if(isBindingService){
			if(mRunningService !=null ){
				return mRunningService.getServiceBinder().duration();
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}
	
	public float _distanceJNI(){
		
		if(isBindingService){
			if(mRunningService !=null ){
				return mRunningService.getServiceBinder().distance();
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}

	/**
	 * Reports only whether the device has a hardware step counter, separate from the accelerometer
	 * counting in the service. It returns false before init.
	 */
	public boolean _IsSupportJNI(){
		if(context != null){
			SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	
			List<Sensor> stepCounterList = sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER);
	    	if(stepCounterList!=null) {
	    		 if(stepCounterList.size()>0){ 
	    		    return true;
	    		 }
         	}
		}
		return false;
	}
}
