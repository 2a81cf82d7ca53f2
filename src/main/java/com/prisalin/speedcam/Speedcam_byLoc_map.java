/*
 * Shows a map around the device's location and marks the speed-enforcement points that a web
 * service returns within a chosen radius. onCreate requests the map asynchronously, and onMapReady
 * sets it up and registers a my-location listener that feeds updateLocation. The first fix, from
 * that listener or from a countdown tick using the location copied at start, moves the camera,
 * cancels the timer, runs the query in an AsyncTask and places the position marker. Later fixes
 * only move the marker. The radius picker reruns the query at the chosen index, which also picks
 * the zoom level, and the countdown raises one-time network and GPS warnings.
 */
package com.prisalin.speedcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prisalin.towing.ToWebService;
import com.landaNix.picker.OneItemPicker;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class Speedcam_byLoc_map extends BaseActivity  implements OnMapReadyCallback{
	/**
	 * Display labels for the query radius. Index i here pairs with queryRadius[i] and zoom[i], so
	 * all three six-entry arrays must keep the same length and order.
	 */
	private final static String queryRadiusNm[] ={"500公尺","1公里","5公里","10公里","30公里","50公里"};
	/**
	 * Radius values sent as the last path segment of the web-service request, chosen by
	 * itemSelected.
	 */
	private final static String queryRadius[] = {"0.005","0.01","0.05","0.1","0.3","0.5"};
	
	private static final boolean D = false;
		
	private LocationManager lms;
	private android.location.Location sysLocation;    // Google map's Location
	/**
	 * The first location passed to updateLocation. It is set once (guarded by isRelocate) and used
	 * by the query's onPostExecute to recentre the camera.
	 */
	private LatLng resizeLatLng;
	private Marker myMarker;
	
	private CountDownTimer countDownTimer;
    /**
     * The countdown length and tick interval are in seconds and are multiplied by 1000 when the
     * timer is created, giving a 10 s timer that ticks every 1 s.
     */
    private long cDStartTime = 10;
    private long cDInterval = 1;
    /**
     * Uptime in milliseconds before which dispatchTouchEvent swallows touches; it is set in
     * onResume.
     */
    private long resumeTime = 0;
    /**
     * Becomes true on the first fix in updateLocation, which stops the timer-driven update and the
     * onFinish toast.
     */
    boolean location_updated = false;
	private boolean isRelocate;
	Map<String, String> areaCodeMap=new HashMap<String, String>();
	/**
	 * Set when the GPS dialog is shown or dismissed and never reset, so the dialog is offered at
	 * most once per activity instance.
	 */
	private boolean gpsDialogShow = false;
	/**
	 * Makes sure the no-network toast appears only once.
	 */
	private boolean showOnlineToast = false;
	private AlertDialog gpsDialog;  // 定位設定
	/**
	 * Static, so one handler and one toast are shared; showToast updates the existing toast's text
	 * instead of creating another.
	 */
	private static Handler mHandler = new Handler();
	private static Toast mToast;
	/**
	 * Result code written by the background query and read in onPostExecute: "0" success, "1" any
	 * other exception, "2" socket timeout.
	 */
	private String WSconnFlag = "0" ;
	/**
	 * Zoom level per radius index, with larger radii zoomed further out; for example index 0 gives
	 * 15.5 and index 5 gives 9.
	 */
	private float zoom[] = {15.5f,14f,12f,11f,10f,9f};
	
	private GoogleMap googleMap;
			
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        // 先呼叫父類別 Activity 的 onCreate() 方法
		boolean hasTitle1 = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);      //才能使用自訂 title bar
		setContentView(R.layout.speedcam_byloc_map);
		// The custom title layout is applied only if the feature request succeeded, and that
		// request must come before setContentView.
		if (hasTitle1) {
			 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);            	
		}		
		
		lms=(LocationManager)getSystemService(Context.LOCATION_SERVICE); 
		// Without Play services the error dialog is shown and the map is never requested, so
		// googleMap stays null and the timer's null check skips the update.
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 10).show();
        } else {        		
        	// Starts from the location held by NpaCallActivity. It may be null, which
        	// setupGoogleMap and the timer both check.
        	sysLocation = NpaCallActivity.locationB;                        
        	initGoogleMap();
        }
		
		isRelocate = false;

		_initControls(); 			
		
 		// Starts the 10 s timer that ticks every second; see myCountDownTimer for what each tick
 		// does.
 		countDownTimer = new myCountDownTimer(cDStartTime*1000, cDInterval*1000).start();
	}
	
	private void _initControls() {// 初始化各item
		setBarTitle(R.string.speedcam_byLoc_short);      // 設定 Title的文字
		setLeftButton(R.string.back_last_page, com.prisalin.speedcam.Speedcam_main.class);
		// The right button opens the radius picker. Its text is then replaced with the label of
		// the current selection, which starts at index 1.
		setRightButton(queryRadiusNm[1], _OnBtnRightClick);
		setRightButtonText(queryRadiusNm[itemSelected]);			
	}
	/**
	 * Index into queryRadiusNm, queryRadius and zoom. It starts at 1 and changes only when the
	 * picker is confirmed.
	 */
	private Integer itemSelected=1;
	
	private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {
		public void onClick(View v) {		
			showServicesWithWheel(v);	
		}
	};

	/**
	 * Opens a wheel picker over the radius labels, preselected to itemSelected. Confirming stores
	 * the index, rezooms on sysLocation, reruns the query, replaces the position marker (or shows
	 * a toast when no location is known) and relabels the button. Cancel changes nothing.
	 */
	private void showServicesWithWheel (View v) {
		// build the view for the dialog
		final OneItemPicker dt = new OneItemPicker(this, queryRadiusNm);
		dt.setItem(itemSelected);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選擇查詢半徑");
		builder.setView(dt);		
		
		//Listners for buttons in wheel
		builder.setPositiveButton("完成", new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog,int which) {
    			int classIdx = dt.getClassIdx();
    			// Stored before the query runs, because doInBackground reads
    			// queryRadius[itemSelected] and onPostExecute reads zoom[itemSelected].
    			itemSelected = classIdx;
    			// updateLocationCamera returns at once on a null location, so before the first fix
    			// this call does nothing.
    			updateLocationCamera(sysLocation,zoom[classIdx]);
    			if(sysLocation!=null) {
    				double latitude = sysLocation.getLatitude();
					double longitude = sysLocation.getLongitude();
					updateSpeedCamData(latitude,longitude);
					// The position marker is added after updateSpeedCamData has cleared the map
					// synchronously, so it stays visible beside the new camera markers.
					makeSysLocationMarker();							
				}else {
					showToast("無法解析所在縣市\n請稍候再試", 5);
				}
    			
    			setRightButtonText(queryRadiusNm[classIdx]);
    			
    		}					
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog,int which) {
    			
    		}
		});

		builder.show();	
	}	
	


	
	/**
	 * Clears all markers, then fetches enforcement points around the given coordinates in the
	 * background while a progress dialog is shown. The request path ends with
	 * latitude/longitude/radius, taking the radius from queryRadius[itemSelected]. onPostExecute,
	 * on the UI thread, adds one camera marker per record or shows a dialog when nothing was
	 * drawn, then recentres, zooms and closes the progress dialog.
	 */
	private void updateSpeedCamData(final Double latitude, final Double longitude) {
		System.out.println("updateData.......");
		
		// This also removes the position marker, so callers add it again afterwards.
		googleMap.clear();
		
		final ProgressDialog mypDialog = ProgressDialog.show(this,"查詢測速執法點", "請稍後...", true);
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this); 		
		// 使用 AsyncTask 將重的工作放在背景去做
        new AsyncTask<Void, Void, Void>() {
        		// Response text. It stays empty when the call throws, and onPostExecute then
        		// treats the query as failed.
        		String json = "";
				@Override
				protected Void doInBackground(Void... params) {                    
                    try {
                    		json =ToWebService.invokeAppverWS("psSpeedGun.svc/json/1/"	+latitude.toString()+"/"+
                    															longitude.toString()+"/"+queryRadius[itemSelected]);	
                    		
                    		// WSconnFlag is a field shared with onPostExecute, and each outcome
                    		// that reaches the return sets it.
                    		WSconnFlag = "0";
                    }catch (SocketTimeoutException  e) {
	            		e.printStackTrace();	            			
	            		WSconnFlag = "2";
	            		System.out.println("測速執法點webservice timeout");
                    }catch (Exception e) {
	            		e.printStackTrace();	            			
	            		WSconnFlag = "1";
	            		System.out.println("測速執法點webservice exception");
                    }
					
					return null; // 可以回傳一個值，給 onPostExecute() 用
				}
				
				@Override
				protected void onPostExecute(Void result) {	
					List<SpeedcamData> speedcamList;							
					Boolean blnEmpty = true;
					// Markers are drawn only when the call succeeded and returned text. An empty
					// list or a parse failure leaves blnEmpty true, so the dialog below appears.
					if(WSconnFlag.equals("0") && json.length()>0) {
						
						try {
							speedcamList = UtilityLib.getSpeedcamListfromJSON(json);
							// The parser catches its own errors, so a response whose top-level
							// object cannot be read arrives here as an empty list and gets the
							// no-points title.
							if(speedcamList.isEmpty()) {
								builder.setTitle("您所查詢的範圍沒有測速執法點");							
							}else {
								for (SpeedcamData speedcam : speedcamList) {
									LatLng point = new LatLng(speedcam.getLatitude(), speedcam.getLongitude());
									googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.camera)).title(speedcam.getAddress()));
								}
								blnEmpty = false;
							}
								
						} catch (Exception e) {
							e.printStackTrace();
						}										
					}else if(WSconnFlag.equals("2")){
							builder.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線"); // 因為網路頻寬太小導致，timeout
					}else if(WSconnFlag.equals("1")){
							builder.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					}else {
						builder.setTitle("測速執法點資料更新失敗，請稍後再試");							
					}
					// Shown whenever no marker was drawn. Its button has an empty handler, so it
					// only closes the dialog.
					if (blnEmpty) {						
						builder.setPositiveButton(R.string.goGPSsetting,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							
							}
						});							
						builder.create().show();						
					}
					// Recentres on the first location recorded in updateLocation, if any, not on
					// the latest sysLocation.
					if (resizeLatLng != null) googleMap.moveCamera(CameraUpdateFactory.newLatLng(resizeLatLng));
					// The zoom follows the current radius index.
					googleMap.animateCamera(CameraUpdateFactory.zoomTo( zoom[itemSelected]));
					// Closes the progress dialog that was opened before the task started.
					mypDialog.cancel();
				}
				
	        }.execute();		
	        	
		
	}

		
	/**
	 * Builds the GPS prompt, which Back cannot close, and shows it only while gpsDialogShow is
	 * false. Both buttons set the flag, and the positive one opens the system location settings.
	 */
	private void showGpsDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);  // 使用 AlertDialog.Builder 開始設計對話盒
		builder.setTitle("GPS定位服務未開啟");              // 設定對話盒的 Title 所顯示的文字
		builder.setMessage("請開啟您的GPS定位服務");  // 設定對話盒的內容文字
		builder.setCancelable(false);  // 不能按 Back key 關閉對話盒
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { // 放置 Negative 按鈕
			public void onClick(DialogInterface dialog, int id) {
				gpsDialogShow = true;
			}
		});
		builder.setPositiveButton("前往設定", new DialogInterface.OnClickListener() { // 放置 Positive 按鈕
			public void onClick(DialogInterface dialog, int id) {
				gpsDialogShow = true;
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // 開啟定位設定
				startActivity(intent);
			}
		});
		
		gpsDialog = builder.create();
		if (gpsDialog != null && !gpsDialog.isShowing() && !gpsDialogShow) {
			gpsDialogShow = true;
			gpsDialog.show();
		}
		
		gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
				arg0.dismiss();
                gpsDialogShow = true;
            }
		});		
	}		

	@Override
	public void onResume(){
		super.onResume();
		// 恢復後一秒內忽略觸控事件
		resumeTime = SystemClock.uptimeMillis() + 1000;
   }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Events stamped before resumeTime are consumed here and never reach the views. Both times
    	// come from the uptimeMillis clock, so they compare directly.
    	if (ev.getEventTime() < resumeTime) {    
          return true;
        }
    	
      return super.dispatchTouchEvent(ev);
    }	
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		// Stops further ticks, so onTick and onFinish do not run after the activity is destroyed.
		if (countDownTimer!=null) countDownTimer.cancel();
		
	}
	
	/**
	 * Drives the first location update when the map listener has not yet delivered one, and raises
	 * the one-time network and GPS warnings.
	 */
	public class myCountDownTimer extends CountDownTimer {
		public myCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The toast appears only if no fix arrived during the 10 s. updateLocation cancels the
			// timer on the first fix, so after a fix onFinish is not reached.
			if(!location_updated) showToast("無法解析所在縣市\n請稍候再試", 5);
		}

		@Override
		public void onTick(long millisUntilFinished) {	
			// (10-1)*1000 = 9000, so the stored location is used from about the second tick
			// onward, once the map is ready, a location exists and the device is online.
			if (!location_updated &&
				millisUntilFinished < (cDStartTime-1)*1000 && sysLocation!=null && googleMap!=null && isOnline()) {				
				updateLocation(sysLocation);
			} 
			// (10-1)*1500 = 13500 exceeds the 10000 ms total, so this threshold holds on every
			// tick. The GPS check runs only on ticks where the network toast is not shown, and
			// each warning fires at most once.
			if (millisUntilFinished < (cDStartTime-1)*1500 && !isOnline() && !showOnlineToast) {
				showToast("目前沒有網路連線\n請確定您的網路狀況" , 5);
				showOnlineToast = true;
			} else if (millisUntilFinished < (cDStartTime-1)*1500 && 
					   !lms.isProviderEnabled(LocationManager.GPS_PROVIDER) &&  !gpsDialogShow					  ) {
				showGpsDialog();
			}
			
		
    		
		}
	}
	
    /**
     * Requests the map asynchronously. onMapReady receives it, so googleMap is null until then.
     */
    private void initGoogleMap() {
    	SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapViewbyloc);
    	mapFragment.getMapAsync(this);
    }

    // 地圖就緒後才設定 googleMap
    private void setupGoogleMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                
        // 啟用 googleMap 內建縮放功能
        UiSettings mapSettings;
        mapSettings = googleMap.getUiSettings();
        mapSettings.setCompassEnabled(true);        
        mapSettings.setRotateGesturesEnabled(false);
        mapSettings.setTiltGesturesEnabled(false);
        mapSettings.setScrollGesturesEnabled(true);
        mapSettings.setZoomGesturesEnabled(true);

        // Without either location permission the method returns here, leaving the my-location
        // layer, the initial camera moves, the location listener and the custom info window unset.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);

		// The initial camera target before animating to sysLocation; the same coordinates are the
		// fallback target when no location is known.
		LatLng startPoint = new LatLng(23.88079, 120.984455);
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(startPoint));    
		CameraPosition cameraPosition;
		if (sysLocation!=null) {
       		cameraPosition = new CameraPosition.Builder().target(
       				new LatLng( sysLocation.getLatitude(), sysLocation.getLongitude())).zoom(16).build();
		} else {
			cameraPosition = new CameraPosition.Builder().target(
       				new LatLng( 23.88079, 120.984455)).zoom(16).build();
		}		
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Each my-location change goes through updateLocation, which runs the query only on the
        // first one.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
        	public void onMyLocationChange(android.location.Location location) {
        		
        		updateLocation(location);
        	}
        });
        
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
           // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker){
              // Builds a vertical layout with a bold blue title up to four lines long and 600 px
              // wide, so long addresses from the service wrap instead of staying on one line.
              LinearLayout info = new LinearLayout(Speedcam_byLoc_map.this);
              info.setOrientation(LinearLayout.VERTICAL);

              TextView title = new TextView(Speedcam_byLoc_map.this);
              title.setTextColor(Color.BLUE);
              title.setGravity(Gravity.LEFT);
              title.setTypeface(null, Typeface.BOLD);
              title.setWidth(600);
              title.setTextSize(16.0f);
              title.setText(marker.getTitle());
              title.setMaxLines(4);

              info.addView(title);

              return info;
            }
        });
        
	}    
    
    /**
     * Centres on the location, then animates to the zoom level. A null location leaves the camera
     * unchanged.
     */
    private void updateLocationCamera(android.location.Location location, float zoomLevel) {
        if (location == null) return;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Create LatLng Object
        LatLng latLng = new LatLng(latitude, longitude);
  		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));        
        // Zoom
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }
	
	private void setSysLocation(android.location.Location sysLocation) {
		this.sysLocation = sysLocation;	
		
	}
	
	/**
	 * Every fix is stored. Only the first sets the camera at zoom[1], cancels the timer and runs
	 * the query. Later fixes only update sysLocation and the marker.
	 */
	private void updateLocation(android.location.Location location) {
		setSysLocation(location);
		if (!location_updated) {
			updateLocationCamera(location, zoom[1]);
            location_updated = true;
            // Cancelling here also stops the timer's retry and the network and GPS warnings it
            // would otherwise raise.
            if (countDownTimer!=null) countDownTimer.cancel();
            
           	double latitude =  location.getLatitude();
			double longitude =  location.getLongitude();
			updateSpeedCamData(latitude,longitude);
			makeSysLocationMarker();
		} else {
			setSysLocation(location);
			makeSysLocationMarker();
		}			
		
		if (!isRelocate) {  // 要原地 或 geolocation
			resizeLatLng =new LatLng(location.getLatitude(), location.getLongitude());
			isRelocate = true;			
		}			
	}
	
	/**
	 * Replaces the position marker by removing the previous one, if any, and adding a new one at
	 * sysLocation. It does nothing while sysLocation is null.
	 */
	private void makeSysLocationMarker() {
		if (sysLocation==null) return;
        if(myMarker != null) {
        	myMarker.remove();
        }
        LatLng MarkerLatLng = new LatLng(sysLocation.getLatitude(),sysLocation.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();  
        markerOptions.position(MarkerLatLng);
        markerOptions.title("您目前所在位置");
        markerOptions.draggable(false);
        myMarker = googleMap.addMarker(markerOptions);
	}
		
	/**
	 * True only when an active network exists and reports connected; a null network counts as
	 * offline.
	 */
	private boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}


	/**
	 * Reuses one static toast, updating its text, and schedules hideToast duration seconds plus 1
	 * ms later, so duration 5 gives 5001 ms. Any pending hide is removed first so the new message
	 * gets its full time.
	 */
	public void showToast(String msg, int duration) {
		Context context = getApplicationContext();
		mHandler.removeCallbacks(hideToast);
		if (mToast!=null) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		}
		mHandler.postDelayed(hideToast, duration*1000+1);		
		mToast.show();
		
	}
	
	/**
	 * Shared by every showToast call. It only runs after a toast exists, because showToast creates
	 * one before posting it.
	 */
	private static Runnable hideToast = new Runnable() {
		public void run() {
			mToast.cancel();
		}
	};


	@Override
	public void onMapReady(GoogleMap googleMap) {
		// googleMap becomes non-null here, and the countdown timer checks this before updating the
		// location.
		this.googleMap = googleMap;
		setupGoogleMap();
	}
}
