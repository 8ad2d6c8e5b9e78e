/*
 * Keeps one process-wide location listener that asks the network provider for updates. It stores
 * each fix as the last location and forwards it to a single delegate. Instance builds the helper
 * on first use and calls Init. DonkuService sets the static to null in onDestroy, so the next
 * Instance call builds a fresh helper. A static haversine method gives the distance in kilometres
 * between two fixes.
 */
package com.zalsarel.donku.runner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;

public class LocationHelper implements LocationListener{
	
	/**
	 * Minimum time between location updates, in milliseconds.
	 */
	private final int UPDATE_DURATION = 5000;
	private final long DISTANCE_CHANGE = 3;
	/**
	 * The radius is in kilometres, so calculateDistanceBetweenTwoPt returns kilometres.
	 */
	static final float RADIUS_OF_EARTH = 6378.1f;
	static float KM2MILES = 0.62137f;
	static LocationHelper mLocationHelper;
	
	Context context;
	Location lastLocation;
	LocationManager  locationManager;
	Criteria criteria = new Criteria();
	LocationChangeInterface locationChangeInterfaceDelegate;

	public static LocationHelper Instance(Context c){
		if(mLocationHelper==null){
			mLocationHelper = new LocationHelper();
			mLocationHelper.context = c;
			mLocationHelper.Init();
		}
		return mLocationHelper;
	}
	
	public void setDelegate(LocationChangeInterface d){
		locationChangeInterfaceDelegate = d;
	}
	
	public void Init(){
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// These Criteria setters are applied only on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(true);
			criteria.setSpeedRequired(true);
		}
		
		// Without fine location permission no updates are requested, the delegate is never called,
		// and the service's distance stays 0. A minimum distance of 0 delivers updates whether or
		// not the device moved.
		if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_DURATION, 0, this);
		}

	}
	
	public Location getLocation(){
		return lastLocation;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		
		if(locationChangeInterfaceDelegate !=null)
			locationChangeInterfaceDelegate.OnLocationChange(this.lastLocation);
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	
	// Haversine distance in kilometres
	public static float calculateDistanceBetweenTwoPt(Location last , Location now){
		double lon2 = Math.toRadians(now.getLongitude()  - last.getLongitude()); 
		double lat2= Math.toRadians(now.getLatitude() - last.getLatitude());
		
		// a is the squared half-chord between the points. Two fixes 0.001° apart in latitude give
		// lat2 ≈ 1.745e-5 rad, a ≈ 7.6e-11, c ≈ 1.745e-5 and d ≈ 0.111 km.
		float a = (float)(Math.pow((Math.sin(lat2/2)), 2)+Math.cos(Math.toRadians(last.getLatitude())) * Math.cos(Math.toRadians(now.getLatitude())) * Math.pow((Math.sin(lon2/2)), 2));
		float c = (float)(2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)));
		float d = Math.abs(RADIUS_OF_EARTH * c);
		return d;
	}
	


}
