/*
 * A screen that shows the towing call-taxi layout with a custom title bar. The up button, the
 * hardware back key, and any view wired through btn_goBackHome_lstr each start TowingFragment_00
 * and finish this activity. It also offers a network-location lookup: getLocationFromAddress
 * registers a listener whose first successful reverse-geocode passes the admin area to
 * getLocationCityIndex. The location manager and geocoder are created in onCreate, so that lookup
 * must run after onCreate. onDestroy unregisters the listener if one was registered.
 */
package com.prisalin.towing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;

public class TowingCallTaxi extends BaseActivity {


	/**
	 * locationManager is set in onCreate. locationListener stays null until getLocationFromAddress
	 * runs.
	 */
	LocationManager locationManager;
	LocationListener locationListener;
	private Geocoder taxigeocoder;

	private ProgressDialog mypDialog;
	private WebView wv;
	private GoogleLocateServicesManager locateManager = null;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		taxigeocoder = new Geocoder(this, Locale.getDefault()); 
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// requestWindowFeature must come before setContentView, or Android throws. The custom
		// title layout is applied only if the feature was granted.
		boolean result = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.towing_calltaxi);

		if (result)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);

		mypDialog = new ProgressDialog(this);

		
		RelativeLayout rl;
		rl = (RelativeLayout) this.findViewById(R.id.base_web_view_container);
		
		_initControls();
	}
	
	@SuppressWarnings("unused")
	private void _initControls() 
	{
		thisActivity = this;
		
		//動態改變titlebar
		setBarTitle(R.string.title_activity_findcar_main);
		//設置fromActivity確認來源Activity
		fromActivity = null;
		//設置上一頁(導向Towing主頁)
		setLeftButton(R.string.back_last_page, TowingFragment_00.class);
		setRightButton(0, NpaCallActivity.class);
	}

	
	/**
	 * Attaches a listener to the given view that starts TowingFragment_00 and finishes this
	 * activity, matching the up-button and back-key paths.
	 */
	public void btn_goBackHome_lstr(TextView name2) {
		name2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),
						TowingFragment_00.class);

				startActivity(intent);
				finish();
			}
		});			
	}
	
	
	// 自訂ActionBar Menu Item方法
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// After navigating, the home case still falls through to super.onOptionsItemSelected, and
		// that call's result is returned.
		case android.R.id.home: {
			Intent intent = new Intent(getApplicationContext(),
					TowingFragment_00.class);
		
			startActivity(intent);	        	
			finish();
			break;
		}
		
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{ 
	    // Returning true consumes the back key, so the default back handling does not also run.
	    // Other keys go to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK)   
	    {
	    	Intent intent = new Intent(getApplicationContext(),
					TowingFragment_00.class);
		
			startActivity(intent);
			finish();
			
			return true;
	    }

	    return super.onKeyDown(keyCode, event);   
	}
	
	@Override
	protected void onDestroy() {		

		finish();
		// The listener is non-null only after getLocationFromAddress has run, so updates are
		// removed only when a listener was actually registered.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
		System.gc();

		Log.d("cch", "TowingCallTaxi onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	
	/**
	 * With a minimum time and distance of 0 on the network provider, every fix reaches
	 * onLocationChanged.
	 */
	public void getLocationFromAddress() {
		
		locationListener = new LocationListener() {
			// This flag belongs to each listener. After the first geocode that yields an address,
			// later fixes still geocode but no longer call getLocationCityIndex.
			boolean isLocate = false;
			
			@Override
			public void onLocationChanged(Location location) {
				
				 try {
					if(taxigeocoder != null)
							{
							// Asks for at most one address. getFromLocation is synchronous and
							// runs on the thread that delivers the location updates.
							List<Address> addressList = taxigeocoder.getFromLocation(
									location.getLatitude(), location.getLongitude(), 1);
							
						if( !isLocate && addressList != null && addressList.size() > 0)
								{
									
									getLocationCityIndex(addressList.get(0).getAdminArea() );									
									isLocate = true;
								}
							}
					
				} 
				 catch (IOException e) 
				{
					// An IOException leaves isLocate false, so the next fix retries the lookup.
					e.printStackTrace();
				};
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				 
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				
			}
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}					
		};
	
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}
	
	private void getLocationCityIndex(String cityName)
	{
		cityName.hashCode();
		cityName.length();
	}
}
