/*
 * An activity that shows a map page from a local asset in a WebView and, once that page loads,
 * calls its JavaScript functions to place the device, the chosen towing field and the other
 * fields. onCreate splits the incoming extra into endPlace, reads a last-known location into
 * mostRecentLocation through getLocation2, then builds the WebView; the page-finished callback
 * reads both of these, plus the static TowingFragment_02.fData. onLocationChanged is empty, so the
 * map only sees the location read once in onCreate. Every value placed inside a javascript: URL
 * passes through jsNumber or jsString. onDestroy removes the location updates and tears down the
 * WebView.
 */
package com.prisalin.towing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class TowingMaps extends BaseActivity implements LocationListener {

	private WebView webView;
	/**
	 * Set to true when the page finishes loading.
	 */
	boolean webviewReady = false;
	/**
	 * Null when no provider is enabled, no last-known fix exists or the lookup threw;
	 * onPageFinished then shows a toast instead of the device point.
	 */
	private Location mostRecentLocation = null;
	private static final String MAP_URL = "file:///android_asset/towing/gMaps_singlepoint.html";
	private String[] endPlace;
	private LocationManager locationManager;
	/**
	 * Only getLocation changes this.
	 */
	private String bestProvider = LocationManager.GPS_PROVIDER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) 
                getSystemService(Context.LOCATION_SERVICE); 
		
		// Must be requested before setContentView; the custom title bar layout is set only if the
		// request was accepted.
		boolean isTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.towing_map);

		if (isTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		Intent intent = getIntent();
		String combinedPlace = intent.getStringExtra("");
		// The extra is a '#'-joined string: [0] field name, [1] deadline, [2] gas. onPageFinished
		// needs all three parts, so a trailing empty part (no phone, "A#B#") is kept.
		endPlace = combinedPlace.split("#", -1);
		// onPageFinished later reads TowingFragment_02.fData and skips the field lookup and extra
		// markers when it is null.
		TowingFragment_02.loadXmlData();
		
		// Runs before setupWebView starts loading the page, so mostRecentLocation is already set
		// when onPageFinished reads it.
		getLocation2();
		setupWebView();
		this.setRequestedOrientation(1);//ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		_initControls();
	}
	
	private void _initControls() {
		this.setBarTitle(R.string.title_activity_findcar_maps);
		this.setLeftButton(R.string.back_last_page, NpaCallActivity.class);
		this.setRightButton(0, NpaCallActivity.class);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupWebView() {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.base_web_view_container);
		webView = new WebView(this);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,	RelativeLayout.LayoutParams.MATCH_PARENT));
		container.addView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		//允許自動開窗
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 以允許本機網頁取得GPS資訊
		webView.getSettings().setGeolocationEnabled(true);
		// 以允許本機網頁取得GPS資訊
		webView.setWebChromeClient(new WebChromeClient() {
			
			public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
				// Grants geolocation to the page's origin for this request only; false means the
				// grant is not retained.
				callback.invoke(origin, true, false);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				webviewReady = true;
				// No device point is sent without a location, but the other field markers below
				// are still added.
				if (mostRecentLocation == null){
					Toast.makeText(TowingMaps.this, "無法定位,請檢查是否開啟訂位服務或訊號不穩", Toast.LENGTH_SHORT).show();
				}					
				else {
					String deviceLatitude = Double
							.toString(mostRecentLocation.getLatitude());
					String deviceLongitude = Double
							.toString(mostRecentLocation.getLongitude());
					String fieldName = endPlace[0];
					String deadline = endPlace[1];
					String gas = endPlace[2];
					String fieldlatitude = "";
					String fieldlongitude = "";
					// 拖吊場座標,作為地圖起點中心
					if( TowingFragment_02.fData != null){
						// The loop does not stop at a match, so the last field with the same name
						// supplies the coordinates; fieldName is trimmed but list names are
						// compared as stored. With no match, both stay "" and jsNumber sends them
						// as null.
						for (int i = 0; i < (TowingFragment_02.fData.getDataCount()); i++) {
							if( fieldName.trim().equals(TowingFragment_02.fData.getdTowingNAME().get(i)) ){		
								fieldlatitude = TowingFragment_02.fData.getdLatitude().get(i);
								fieldlongitude = TowingFragment_02.fData.getdLongitude().get(i);
							}
						}
					}
					// The device coordinates come from Double.toString and are always numeric,
					// e.g.
					// javascript:getDeviceLatlng2(25.03,121.5,25.04,121.51,'...','...','...').
					String setscript = "javascript:getDeviceLatlng2("
							+ deviceLatitude + "," + deviceLongitude + ","
							+ jsNumber(fieldlatitude) + "," + jsNumber(fieldlongitude) + ","
							+ "'" + jsString(deadline) + "'," 
							+ "'" + jsString(fieldName) + "'," 
							+ "'" + jsString(gas) + "')";

					webView.loadUrl(setscript);
				}
				// get field markers
				setMultiFieldsMarkers(TowingFragment_02.fData, endPlace[0]);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true for every URL, so the WebView never leaves the map asset; only tel:
				// links act, opening the dialer with the number filled in rather than placing the
				// call.
				if (url.startsWith("tel:")) {
					Intent call_intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(call_intent);
				}
				return true;
			}
		});

		webView.loadUrl(MAP_URL);
	}

	// get field markers
	private void setMultiFieldsMarkers(String deadline, String fieldName) {
		// 單引號跳脫,避免SQL注入
		String sqlQuery = "select latitude,longitude,TowingFieldName,Address,TEL_1 from TowingField "
				+ "where CityName = '"
				+ String.valueOf(deadline).replace("'", "''")
				+ "' and ExpireDate >= strftime('%Y/%m/%d', 'now') and TowingFieldName <>'"
				+ String.valueOf(fieldName).replace("'", "''") + "'";
		TowingDBCheck mDbCheck = new TowingDBCheck(TowingMaps.this);
		Cursor cursor = mDbCheck.getCursor(sqlQuery);

		if (cursor.getCount() > 0) {
			String setscript = "";
			while (!cursor.isLast()) {
				cursor.moveToNext();
				setscript = "javascript:setMarkers(" + jsNumber(cursor.getString(0)) + ","
						+ jsNumber(cursor.getString(1)) + "," 
						+ "'" + jsString(cursor.getString(2)) + "'," 
						+ "'" + jsString(cursor.getString(3)) + "'," 
						+ "'" + jsString(cursor.getString(4)) + "'" 
						+ ",false)";
				webView.loadUrl(setscript);
			}
		}
		mDbCheck.closeCursor();
	}

	/**
	 * Each field except the one whose name equals the trimmed fieldName gets a setMarkers call,
	 * one loadUrl per field, with false as the last argument.
	 */
	private void setMultiFieldsMarkers(TowingFieldData fData, String fieldName) {

		if (fData == null){
			return;
    	}
		
		for (int i = 0; i < (fData.getDataCount()); i++) {
			if (!fieldName.trim().equals(fData.getdTowingNAME().get(i))) {
				String setscript = "javascript:setMarkers(" 
						+ jsNumber(fData.getdLatitude().get(i))+ ","
						+ jsNumber(fData.getdLongitude().get(i)) + "," 
						+ "'" + jsString(fData.getdTowingNAME().get(i)) + "'," 
						+ "'" + jsString(fData.getdAddress().get(i)) + "'," 
						+ "'" + jsString(fData.getdTEL_1().get(i)) + "'" 
						+ ",false)";
				
				webView.loadUrl(setscript);
			}
		 }
			
		
	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * null, blank or unparsable text gives "null". Otherwise the Double form is
	 * returned, e.g. " 25.03 " gives "25.03" and "121" gives "121.0".
	 */
	private static String jsNumber(String value) {
		if (value == null) {
			return "null";
		}
		String s = value.trim();
		if (s.length() == 0) {
			return "null";
		}
		try {
			// "NaN" and "Infinity" also parse and come back as the JavaScript words of the same
			// meaning.
			return Double.toString(Double.parseDouble(s));
		} catch (NumberFormatException e) {
			return "null";
		}
	}

	private void getLocation() {
		locationManager = (LocationManager) 
                getSystemService(Context.LOCATION_SERVICE); 
        
		Criteria criteria = new Criteria();
		bestProvider = LocationManager.GPS_PROVIDER;
		bestProvider = locationManager.getBestProvider(criteria, true);

		Location location = locationManager.getLastKnownLocation(bestProvider);
		mostRecentLocation = location;
	}
	
	/**
	 * 1.判斷是否開啟定位服務
	 * 2.使用網路定位 or GPS定位
	 * 	LocationListener - 要有locationManager requestLocationUpdates method
	 */
	@SuppressLint("MissingPermission")
	public void getLocation2(){
		Location location = null;
		try {
			if (locationManager == null)
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			//getting GPS status
			Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			// getting network status
			Boolean isNetWorkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			if(isGPSEnabled || isNetWorkEnabled){
				// The network provider is tried first; GPS is asked only when that left no
				// last-known location.
				if(isNetWorkEnabled){
					// Updates come at most every 60000 ms or 10 m to this listener; onDestroy
					// unregisters it with removeUpdates.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
					Log.d("Network", "Network Enabled");
					if(locationManager!=null)
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				}
				if(isGPSEnabled && location == null){
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
							60000, 10, this);
					Log.d("GPS", "GPS Enabled");
					if(locationManager!=null)
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}
			
		} catch (Exception e) {
			// A failure, for example missing location permission, leaves location null.
			e.printStackTrace();
		}
		// Assigned even when nothing was found, so a null here makes onPageFinished show the
		// toast.
		mostRecentLocation = location;
	}

	@Override
	public void onLocationChanged(Location location) {
		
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes the activity, and the item is still passed on to super.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 返回按鈕
	 */
	public void btn_goBackHome_lstr(TextView txv) {
		txv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 提供Javascript檢查網路工具
	 */
	public boolean javascriptCheckNetWork() {
		boolean isOnline = false;
		try {
			// Any exception from the check gives false.
			isOnline = UtilityLib.checkNetWork(this.getWindow().getDecorView());
		} catch (Exception e) {
			isOnline = false;
			e.printStackTrace();
		}
		return isOnline;
	}

	/**
	 * 提供Javascript檢查GPS功能
	 */
	public boolean javascriptCheckGPS() {
		boolean isOnline = false;
		try {
			isOnline = UtilityLib.checkGPS(this.getWindow().getDecorView());
		} catch (Exception e) {
			isOnline = false;
			e.printStackTrace();
		}
		return isOnline;
	}

	@Override
	protected void onDestroy() {
		this.finish();
		if (locationManager != null) {
			// Needed because getLocation2 registered this activity for updates.
			locationManager.removeUpdates(this);
		}
		if (this.webView != null) {
			this.webView.removeAllViews();
			this.webView.setTag(null);
			this.webView.clearCache(true);
			this.webView.clearHistory();
			// The WebView is removed from the container that setupWebView added it to before
			// destroy is called.
			RelativeLayout parent = (RelativeLayout) this.webView.getParent();
			parent.removeView(this.webView);
			this.webView.destroy();
			this.webView = null;
		}
		System.gc();
		Log.d("cch", "PushNewsActivity onDestroy");

		super.onDestroy();
	}
}
