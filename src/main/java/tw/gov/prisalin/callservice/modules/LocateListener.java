/*
 * Receives location updates and provider events, keeping the latest fix and a code for the last
 * callback. Callers poll them through getLocation and getState.
 */
package tw.gov.prisalin.callservice.modules;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import tw.gov.prisalin.callservice.MyApplication;

public class LocateListener implements LocationListener {
	private static final String TAG = MyApplication.appTag + " : LocateListener";
	private static final boolean D = false;
	
	/**
	 * Codes 101 to 104 mark the last callback: location change, status change, provider enabled
	 * and provider disabled. state stays 0 until the first callback arrives.
	 */
	private static final int L_BASE = 100;
	private static final int L_LCHANGED = L_BASE + 1;
	private static final int L_SCHANGED = L_BASE + 2;
	private static final int L_ENABLED = L_BASE + 3;
	private static final int L_DISABLED = L_BASE + 4;
	
	private Location location = null;
	private int state = 0;
	
	public LocateListener()
	{
		
	}
	
	public Location getLocation() {
		return location;
	}
	
	public int getState() {
		return state;
	}
	
	@Override
	public void onLocationChanged(Location l) {
		state = L_LCHANGED;
		// The first fix is copied into a new Location, and later fixes overwrite that same object.
		// A reference already returned by getLocation therefore changes with each update.
		if (location == null) {
			location = new Location(l);
		} else {
			location.set(l);
		}
		String locationText = "經度: " + location.getLongitude() + ", 緯度: " + location.getLatitude() + ", 誤差範圍: " + location.getAccuracy();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		state = L_DISABLED;
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		state = L_ENABLED;
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		state = L_SCHANGED;
	}

}
