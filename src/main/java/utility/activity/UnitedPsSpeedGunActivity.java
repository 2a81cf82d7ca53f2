/*
 * Shows speed-enforcement points on a Google map around the user, and in a list for a chosen city
 * and town. Two buttons swap between the map and a spinner panel. onCreate warns when the location
 * provider or permission is off. It then runs getCity, which finds a location and geocodes it off
 * the main thread into NOW_CITY; fills the city and town arrays and spinners from
 * JSLocalDataDownloadManger; builds the list; and requests the map. onMapReady adds markers from
 * local data near mostRecentLocation or a fixed point. Web-service lookups by city and town, or by
 * radius around a point, run in AsyncTasks that write WSconnFlag in the background and read it in
 * onPostExecute. Listeners, tasks and callbacks share the parallel name and code arrays, cityCd,
 * townCd, googleMap (null until onMapReady) and sysLocation.
 */
package utility.activity;

import utility.dataprocess.AddressLookup;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.gms.tasks.OnSuccessListener;
import com.prisalin.speedcam.SpeedcamData;
import com.prisalin.speedcam.UtilityLib;
import com.prisalin.towing.ToWebService;
import com.landaNix.picker.OneItemPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import npa.as.util.BGService;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementTownObject;
import tw.gov.prisalin.callservice.modules.JSSpeedTestDataObject;
import tw.gov.prisalin.callservice.modules.JSSpeedTestObject;

import utility.UniteSelectItemActivity;
import utility.adapter.PoliceWhereSpinnerTownAdapter;
import utility.adapter.UnitedSpeedcamListViewAdapter;
import utility.jsondatadownloader.JSLocalDataDownloadManger;

public class UnitedPsSpeedGunActivity extends BaseActivity implements OnMapReadyCallback, LocationListener {

	/**
	 * Map fragment whose getMapAsync call leads to onMapReady; the map and list buttons show or
	 * hide it with fragment transactions.
	 */
	SupportMapFragment fm;

	/**
	 * Stays null until onMapReady runs, so every marker or camera call before then depends on that
	 * callback having fired.
	 */
	private GoogleMap googleMap;

	/**
	 * Set at the end of initialList and returned by getInstance; the city spinner and query button
	 * listeners use it as their dialog context.
	 */
	private static Activity instance;

	ListView list;

	private FusedLocationProviderClient mFusedLocationProviderClient;
	private LocationCallback mLocationCallback;
	private LocationRequest mLocationRequest;
	/**
	 * Filled from NpaCallActivity.locationB in initialMap and replaced by setSysLocation on later
	 * location updates; it drives the my-location marker and the radius query.
	 */
	private Location sysLocation;

	private TextView psspeedSelectTextView;
	private LinearLayout psspeedSelectView;
	private Spinner psspeedSelectSpinner, psspeedSelectTownSpinner;
	private Button psspeedSelectClickBotton;
	/**
	 * Result code of the last web call: "0" success, "2" socket timeout, "1" any other exception.
	 * It is written on the background thread and read in onPostExecute, and both query tasks share
	 * it.
	 */
	private String WSconnFlag = "0";
	/**
	 * aryCityNm and aryCityCd are parallel: the city spinner position indexes both, so they must
	 * always be rebuilt together with the same length.
	 */
	private String[] aryCityNm = null;
	private String[] aryCityCd = null;
	/**
	 * aryTownNm and aryTownCd are parallel in the same way for the town spinner;
	 * getTownSpinnerAdapter puts an extra "全部"/"@" entry at index 0.
	 */
	private String[] aryTownNm = null;
	private String[] aryTownCd = null;
	private String[] aryPSName = null;
	private String[] aryPSlan = null;
	private String[] aryPSlng = null;
	/**
	 * Positions found by ArrayAdapter.getPosition in the web-based adapters; SELECT_TOWN_IDX is
	 * reapplied to the town spinner after it is reloaded.
	 */
	private int SELECT_CITY_IDX = 1;
	private int SELECT_TOWN_IDX = 1;
	/**
	 * The city and town picked by the query button, ListenTownSpinner or the selection screen
	 * result; both query URLs are built from cityCd and townCd.
	 */
	private String cityNm = "";
	private String cityCd = "";
	private String townNm = "";
	private String townCd = "";

	/**
	 * Fallback selection that getCityTown writes back when its zip-code lookup or parsing fails.
	 */
	private String default_cityNm = "臺北市";
	private String default_cityCd = "63000";
	private String default_townNm = "中正區";
	private String default_townCd = "63000050";

	private String zipCd = "";
	/**
	 * zipCd falls back to this when the reverse geocoder gives no address or initialList catches
	 * an IOException.
	 */
	private String defaultZipCd = "100";
	/**
	 * Makes ListenCitySpinner ignore the first selection event and only fetch towns on later ones.
	 */
	private boolean isFirstTimeGetTowns = true;

	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * queryRadiusNm, queryRadius and zoom line up by index, all selected by itemSelected; for
	 * example index 1 gives the label "1公里", radius "0.01" and zoom 14.0.
	 */
	private static final String[] queryRadiusNm = { "500公尺", "1公里", "5公里", "10公里", "30公里",
			"50公里" };
	private static final String[] queryRadius = { "0.005", "0.01", "0.05", "0.1",
			"0.3", "0.5" };

	private LocationManager lms;

	private final static boolean D = false;

	/**
	 * Static handler and toast shared by showToast and cancelToastTask, so a new message replaces
	 * the one on screen instead of stacking.
	 */
	private static Handler mHandler = new Handler();
	private static Toast mToast;

	private LocationManager locationMgr;
	/**
	 * isRelocate is reset in initialMap; the first updateLocation then stores resizeLatLng once,
	 * and updateSpeedCamData recentres the camera on it after each query.
	 */
	private boolean isRelocate;
	private LatLng resizeLatLng;

	/**
	 * onTick derives its thresholds from this: (10 - 1) * 1000 = 9000 ms and (10 - 1) * 1500 =
	 * 13500 ms remaining.
	 */
	private long cDStartTime = 10; // countDownTimer開始計時秒數，如果10秒GPS定位不到  做出提示
	private long cDInterval = 1;
	private CountDownTimer countDownTimer;

	/**
	 * False until the first updateLocation; that first call runs a radius query, and later calls
	 * only move the marker.
	 */
	boolean location_updated = false;
	Map<String, String> areaCodeMap = new HashMap<String, String>();
	/**
	 * Once true, showGpsDialog no longer shows its dialog; each dialog button also sets it.
	 */
	private boolean gpsDialogShow = false;
	private AlertDialog gpsDialog;
	/**
	 * Makes the no-network toast in onTick appear only once.
	 */
	private boolean showOnlineToast = false;
	/**
	 * Indexed together with queryRadius, so a wider radius picks a smaller zoom, e.g. index 5
	 * ("50公里") zooms to 9.0.
	 */
	private float[] zoom = new float[] { 15.5f, 14.0f, 12.0f, 11.0f, 10.0f, 9.0f }; // 每個級別的公尺zoom值

	private Location myLocation;
	/**
	 * Also indexes queryRadius in the background URL and zoom in onPostExecute, so it must stay
	 * within 0 to 5.
	 */
	private Integer itemSelected = 1; // 設置預設選單索引

	/**
	 * makeSysLocationMarker removes this before adding a new one, so at most one "current
	 * position" marker is kept.
	 */
	private Marker myMarker;

	/**
	 * Found by getCity; initSpinners and onMapReady query local data near it, or near fixed
	 * coordinates when it is null.
	 */
	private Location mostRecentLocation = null;
	private String bestProvider = LocationManager.GPS_PROVIDER;

	boolean isEnabled = false;

	/**
	 * Static, so it is shared across instances. getCity sets it from each lookup; with no result it
	 * is null and the exception falls into the catch, leaving NOW_CITY unchanged.
	 */
	private static List<android.location.Address> addresses = null;
	/**
	 * Public and static, it survives this activity. Its value is matched against aryCityNm to
	 * choose the city spinner index, and the geocoded admin area rewrites it.
	 */
	public static String NOW_CITY = "臺北市";
	private Geocoder taxigeocoder;

	/**
	 * Runs the start-up sequence: a location warning dialog, view lookups, city resolution,
	 * spinner filling, list and map set-up, fused location request settings, then the button and
	 * spinner listeners. It ends early, before the last-location request, when neither location
	 * permission is granted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, and the custom title layout can
		// only be set after it, so these three lines keep this order.
		boolean isRequestWindow = requestWindowFeature(7);
		setContentView(R.layout.united_map);
		if (isRequestWindow)
			getWindow().setFeatureInt(7, R.layout.maintitlebar);

		// 檢查定位服務與位置權限，未開啟時提示前往設定
		boolean gpsEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// The title is built from the parts that are missing. For example, with GPS off and
		// permission granted, gpsMsg is "定位服務" and permissionMsg is empty, giving type 2 and the
		// title "請開啟定位服務" with a "前往定位" button.
		String alertTitle = "";
		String gpsMsg = gpsEnabled ? "" : "定位服務";
		String permissionMsg = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? "背景存取位置權限" : "";
		int dialogType;
		if (gpsMsg.length() == 0 && permissionMsg.length() == 0) {
			dialogType = 0;
		} else if (permissionMsg.length() == 0 && gpsMsg.length() != 0) {
			alertTitle = "請開啟" + gpsMsg;
			dialogType = 2;
		} else if (permissionMsg.length() != 0 && gpsMsg.length() == 0) {
			alertTitle = "請開啟" + permissionMsg;
			dialogType = 1;
		} else {
			alertTitle = "請開啟" + gpsMsg + "及" + permissionMsg;
			dialogType = 3;
		}
		if (alertTitle.length() != 0) {
			DialogInterface.OnClickListener goPermissionListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens this app's own details page in system settings, built from the package
					// name, so the user can grant the location permission there.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", getPackageName(), null));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener goLocationListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sends the user to the system location-source settings to switch on
					// positioning.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					Toast.makeText(UnitedPsSpeedGunActivity.this, "請開啟GPS衛星定位", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			};
			AlertDialog.Builder locationDialog = new AlertDialog.Builder(this);
			locationDialog.setTitle(alertTitle);
			if (dialogType == 0) {
				locationDialog.setPositiveButton("確定", null);
			} else if (dialogType == 1) {
				locationDialog.setPositiveButton("前往權限", goPermissionListener);
				locationDialog.setNegativeButton("取消", null);
			} else if (dialogType == 2) {
				locationDialog.setPositiveButton("前往定位", goLocationListener);
				locationDialog.setNegativeButton("取消", null);
			} else if (dialogType == 3) {
				// With both parts missing, the positive button goes to location settings and the
				// neutral one to the app's permission page.
				locationDialog.setPositiveButton("前往定位", goLocationListener);
				locationDialog.setNeutralButton("前往權限", goPermissionListener);
				locationDialog.setNegativeButton("取消", null);
			}
			locationDialog.create().show();
		}
		// 找到listView
		list = (ListView) findViewById(R.id.unite_map_listView);
		// 找到FragmentMap
		fm = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.unite_map_mapView));

		Button mapitemButton = (Button) findViewById(R.id.unite_map_item);
		Button listitemButton = (Button) findViewById(R.id.unite_list_item);
		psspeedSelectTextView = (TextView) findViewById(R.id.psspeed_select_textview);
		psspeedSelectView = (LinearLayout) findViewById(R.id.psspeed_view_content);
		psspeedSelectSpinner = (Spinner) findViewById(R.id.psspeed_select_spinner);
		psspeedSelectTownSpinner = (Spinner) findViewById(R.id.psspeed_select_town_spinner);
		psspeedSelectClickBotton = (Button) findViewById(R.id.psspeed_select_click_botton);

		// 初始化
		getCity();
		// getCity's geocoding finishes later, so this first fill uses whatever NOW_CITY already
		// holds; the geocoder callback fills the spinners again if the city turns out different.
		getCityListSpinner();
		// initialList calls _initControls, which runs initSpinners, before initialMap has asked
		// for the map.
		initialList();
		initialMap();
		// 設定位置請求
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(3000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				List<Location> locationList = locationResult.getLocations();
				for (Location location : locationList) {
					if (location != null) {
						String latitude = String.valueOf(
								location.getLatitude());
						String longitude = String.valueOf(
								location.getLongitude());
					}
				}
			}
		};
		// 設定地圖/列表切換按鈕
		mapitemButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the map fragment and hides the spinner panel, then swaps the two buttons'
				// fill and text colours so the active tab is the filled one.
				getSupportFragmentManager().beginTransaction().show(fm).commit();
				psspeedSelectView.setVisibility(View.GONE);
				mapitemButton.setBackgroundColor(Color.parseColor("#007AFF"));
				mapitemButton.setTextColor(Color.parseColor("#FFFFFF"));
				listitemButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
				listitemButton.setTextColor(Color.parseColor("#007AFF"));
			}
		});
		listitemButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reverse of the map button: hides the map, shows the spinner panel and
				// inverts the button colours.
				getSupportFragmentManager().beginTransaction().hide(fm).commit();
				psspeedSelectView.setVisibility(View.VISIBLE);
				mapitemButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
				mapitemButton.setTextColor(Color.parseColor("#007AFF"));
				listitemButton.setBackgroundColor(Color.parseColor("#007AFF"));
				listitemButton.setTextColor(Color.parseColor("#FFFFFF"));
			}
		});
		psspeedSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Updates the label, then replaces both town arrays with the local town list for
				// the chosen city code and resets the town spinner to its first entry.
				psspeedSelectTextView.setText("目前選擇縣市區域:" + aryCityNm[position]);

				final AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
				try {
					JSLawEnforcementTownObject[] TwonLists = JSLocalDataDownloadManger.getInstance().getLawEnforcementTownList(aryCityCd[position]);
					aryTownCd = new String[TwonLists.length];
					aryTownNm = new String[TwonLists.length];
					// 將縣市下的區域存入陣列
					for (int i = 0; i < TwonLists.length; i++) {
						JSLawEnforcementTownObject townPerson = TwonLists[i];
						aryTownCd[i] = townPerson.towncode;
						aryTownNm[i] = townPerson.townname;
					}
					// With no towns the town spinner keeps its old adapter, while the town arrays
					// are now empty.
					if (aryTownNm.length != 0) {
						psspeedSelectTownSpinner.setAdapter(getTownNameSpinner());
						psspeedSelectTownSpinner.setSelection(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		psspeedSelectClickBotton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Takes the city and town codes by spinner position from the parallel arrays, then
				// loads local enforcement data for that pair.
				cityNm = aryCityNm[psspeedSelectSpinner.getSelectedItemPosition()];
				cityCd = aryCityCd[psspeedSelectSpinner.getSelectedItemPosition()];
				townNm = aryTownNm[psspeedSelectTownSpinner.getSelectedItemPosition()];
				townCd = aryTownCd[psspeedSelectTownSpinner.getSelectedItemPosition()];
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				JSSpeedTestDataObject[] speedCameras = JSLocalDataDownloadManger.getInstance().getSpeedTestData(cityCd, townCd);
				List<SpeedcamData> speedcamDataList = new ArrayList<SpeedcamData>();
				for (int i = 0; i < speedCameras.length; i++) {
					JSSpeedTestDataObject Speeddata = speedCameras[i];
					SpeedcamData tempSpeedcamData = null;

					// An entry whose latitude or longitude does not parse leaves tempSpeedcamData
					// null and is dropped, so one bad row does not stop the rest.
					try {
						tempSpeedcamData = new SpeedcamData(Speeddata.address, Double.parseDouble(Speeddata.latitude), Double.parseDouble(Speeddata.longitude));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (tempSpeedcamData != null)
						speedcamDataList.add(tempSpeedcamData);
				}

				try {
					Resources res = getResources();
					UnitedSpeedcamListViewAdapter speedcamAdapter = new UnitedSpeedcamListViewAdapter(
							UnitedPsSpeedGunActivity.this, speedcamDataList,
							res);
					// The adapter is set even when the list is empty, so rows from the previous
					// query are always cleared before the empty-result dialog.
					list.setAdapter(speedcamAdapter);
					if (speedcamDataList.isEmpty()) {
						builder.setTitle("您所查詢的範圍沒有測速執法點");
						builder.setPositiveButton("確定", null);
						builder.create().show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The fused client is created before the permission check, since onResume and onPause use
		// it either way.
		mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

		// Without either location permission onCreate stops here; the listeners above are already
		// in place.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mFusedLocationProviderClient.getLastLocation()
				.addOnSuccessListener(
						new OnSuccessListener<Location>() {
							@Override
							public void onSuccess(Location location) {
								if (location != null) {
									double latitude = location.getLatitude();
									double longitude = location.getAltitude();
									boolean hasAltitude =
											location.hasAltitude();
								}
							}
						});
	}

	/**
	 * If Google Play services are unavailable it shows the platform error dialog with request code
	 * 10; otherwise it copies the location shared by NpaCallActivity. It then looks up the zip
	 * code, sets up the title bar and spinners, and records this activity as instance last.
	 */
	private void initialList() {

		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (code != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this,
					10);
			dialog.show();
		} else {
			myLocation = NpaCallActivity.locationB;

		}

		//取郵遞區號
		locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		try {
			_initZipCode();
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException the default zip code is used so later code has a value.
			zipCd = defaultZipCd;
		}
		// 設定titlebar及layout控制項
		_initControls();

		instance = this;
	}

	/**
	 * Uses NpaCallActivity.locationB when present, otherwise the last known location of the best
	 * enabled coarse provider. It then reverse-geocodes the point off the main thread. Without
	 * permission it returns and leaves zipCd as it was.
	 */
	private void _initZipCode() throws IOException {
		try {
			if (NpaCallActivity.locationB != null) {
				myLocation = NpaCallActivity.locationB;
			} else {Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);

				String best = locationMgr.getBestProvider(criteria, true);
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				myLocation = locationMgr.getLastKnownLocation(best);
			}

			// Set up the getFromLocation provider instance
			final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			// If no location was found, myLocation is null, this call throws, and the outer catch
			// leaves zipCd unchanged.
			final double latitude = myLocation.getLatitude();
			final double longitude = myLocation.getLongitude();
			// The lookup may use the network, so it runs off the main thread.
			new AddressLookup(geocoder, latitude, longitude) {
				@Override
				protected void onPostExecute(List<Address> addresses) {
					try {
						//取得目前位置郵遞區號
						if (addresses.size() > 0) {
							zipCd = (addresses.get(0).getPostalCode());
						} else {
							zipCd = defaultZipCd;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the activity recorded by initialList; it is null before any instance has got that
	 * far and keeps the last one set.
	 */
	public static Activity getInstance() {
		return instance;
	}

	/**
	 * Hooks the given button to the city/town web query.
	 */
	private void btn_getSpeedcamList_lstr(Button btn_getSpeedcamList) {
		btn_getSpeedcamList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateSpeedcamList();
			}

		});

	}

	// 從平台取得GPS測速點座標
	private void updateSpeedcamList() {

		// The progress dialog stays up until onPostExecute cancels it. The builder is filled in
		// only if the result needs a message.
		final ProgressDialog mypDialog = ProgressDialog.show(this, "查詢測速執法點",
				"請稍後...", true);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

			UnitedSpeedcamListViewAdapter speedcamAdapter;
			List<SpeedcamData> ListSpeedcamData = new ArrayList<SpeedcamData>();

			String json = "";

			protected Void doInBackground(Void... params) {
				try {
					// A relative path built from the current codes; with the default codes it
					// reads psSpeedGun.svc/json/2/63000/63000050/.
					String url = "psSpeedGun.svc/json/2/" + cityCd + "/" + townCd + "/";
					json = ToWebService.invokeAppverWS(url);
					WSconnFlag = "0";
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					WSconnFlag = "2";
					System.out.println("測速執法點webservice timeout");
				} catch (Exception e) {
					e.printStackTrace();
					WSconnFlag = "1";
					System.out.println("測速執法點webservice exception");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					// setValue true means a message dialog will be shown; only a non-empty parsed
					// list clears it, so success shows no dialog.
					boolean setValue = true;
					if (WSconnFlag.equals("0") && json.length() > 0) {
						try {
							ListSpeedcamData = UtilityLib
									.getSpeedcamListfromJSON(json);
							if (ListSpeedcamData.isEmpty()) {
								builder.setTitle("您所查詢的區域沒有測速執法點");
							} else {
								setValue = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (WSconnFlag.equals("2")) {
						builder.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						builder.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					} else {
						builder.setTitle("測速執法點資料更新失敗，請稍後再試");
					}

					if (setValue) {
						// An empty click handler is enough, because an AlertDialog button closes
						// the dialog on its own.
						builder.setPositiveButton(R.string.goGPSsetting,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
					try {
						Resources res = getResources();
						speedcamAdapter = new UnitedSpeedcamListViewAdapter(
								UnitedPsSpeedGunActivity.this,
								ListSpeedcamData, res);
						// The list adapter is replaced whatever the outcome, so on failure the
						// list is emptied; markers are added only for a non-empty result.
						list.setAdapter(speedcamAdapter);
						if (ListSpeedcamData.isEmpty()) {
							builder.setTitle("您所查詢的範圍沒有測速執法點");
						} else {
							for (SpeedcamData n : ListSpeedcamData) {
								LatLng SpeedPoint = new LatLng(
										n.getLatitude(), n.getLongitude());
								MarkerOptions Speed = new MarkerOptions()
										.position(SpeedPoint)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.camera))
										.title(n.getAddress());
								googleMap.addMarker(Speed);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// The progress dialog is cancelled inside the outer try, after the list and
					// markers are done.
					mypDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		mTask.execute();
	}

	// =========================================================

	private void ListenCitySpinner(Spinner spinner_cities) {
		// The first selection event is skipped through isFirstTimeGetTowns. Later ones load the
		// city's towns from the web service in the background, apply them to the town spinner at
		// SELECT_TOWN_IDX and clear the list.
		spinner_cities
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View v, final int position, long id) {

						if (position >= 0 && !isFirstTimeGetTowns) {

							final ProgressDialog pDialog = ProgressDialog
									.show(UnitedPsSpeedGunActivity.this,
											"讀取市區鄉鎮", "請稍後...", true);
							AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

								ArrayAdapter<String> aryTownAdapter = null;

								protected Void doInBackground(Void... params) {
									// cityCd is written on the background thread before the fetch;
									// getTownSpinnerAdapter also refills the town arrays and
									// townCd as a side effect.
									cityCd = aryCityCd[position];
									try {
										aryTownAdapter = getTownSpinnerAdapter(cityCd);
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									try {
										Spinner spinner_towns = (Spinner) UnitedPsSpeedGunActivity.this
												.findViewById(R.id.spinner_towns_byarea);
										spinner_towns
												.setAdapter(aryTownAdapter);
										spinner_towns
												.setSelection(SELECT_TOWN_IDX);
										pDialog.cancel();
										// The list is cleared because its rows belonged to the
										// previously selected city.
										list.setAdapter(null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							};
							mTask.execute();
						}
						// Set after the first event, so the skip happens only once per activity
						// instance.
						isFirstTimeGetTowns = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

	}

	/**
	 * Copies the chosen position into townCd and townNm from the parallel arrays, then empties the
	 * list so it only ever shows results for the current choice.
	 */
	private void ListenTownSpinner(Spinner spinner_towns) {
		spinner_towns
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View v, final int position, long id) {

						if (position >= 0) {
							townCd = aryTownCd[position];
							townNm = aryTownNm[position];
						}

						list.setAdapter(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Fills the list with all local data for the NOW_CITY city, using the town key "all". It adds
	 * map markers for local data near mostRecentLocation, or near fixed coordinates when there is
	 * none.
	 */
	private void initSpinners() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<SpeedcamData> speedcamDataList = new ArrayList<SpeedcamData>();
		List<SpeedcamData> NowspeedcamDataList = new ArrayList<SpeedcamData>();
		int No = 0;
		// Keeps the last match; if NOW_CITY is not found, No stays 0 and the first city is used.
		// With NOW_CITY at index 3, the list query is getSpeedTestData(aryCityCd[3], "all").
		for (int j = 0; aryCityNm != null && j < aryCityNm.length; j++) {
			if (NOW_CITY.equals(aryCityNm[j])) {
				No = j;
			}
		}
		try {
			JSSpeedTestDataObject[] ND;
			if (mostRecentLocation == null) {
				ND = JSLocalDataDownloadManger.getInstance().getSpeedTestData(  25.0428 , 121.5268);
			} else {
				ND = JSLocalDataDownloadManger.getInstance().getSpeedTestData((mostRecentLocation.getLatitude()), (mostRecentLocation.getLongitude()));
			}
			JSSpeedTestDataObject[] ALLSpeed = JSLocalDataDownloadManger.getInstance().getSpeedTestData(aryCityCd[No], "all");
			for (int i = 0; i < ALLSpeed.length; i++) {
				JSSpeedTestDataObject Speeddata = ALLSpeed[i];

				// Unlike the query button, a coordinate that fails to parse here throws out of the
				// whole try, so neither the list nor the markers are set.
				SpeedcamData tempSpeedcamData = new SpeedcamData(
						Speeddata.address, Double.parseDouble(Speeddata.latitude),
						Double.parseDouble(Speeddata.longitude));
				speedcamDataList.add(tempSpeedcamData);
			}
			for (int i = 0; i < ND.length; i++) {
				JSSpeedTestDataObject Speeddata = ND[i];

				SpeedcamData tempSpeedcamData = new SpeedcamData(
						Speeddata.address, Double.parseDouble(Speeddata.latitude),
						Double.parseDouble(Speeddata.longitude));
				NowspeedcamDataList.add(tempSpeedcamData);
			}

			// The list holds the city-wide data, while the markers below come from the
			// location-based query.
			UnitedSpeedcamListViewAdapter speedcamAdapter = new UnitedSpeedcamListViewAdapter(
					UnitedPsSpeedGunActivity.this, speedcamDataList,
					getResources());
			list.setAdapter(speedcamAdapter);
			if (NowspeedcamDataList.isEmpty()) {
				builder.setTitle("您所查詢的範圍沒有測速執法點");
			} else {
				for (SpeedcamData n : NowspeedcamDataList) {
					LatLng SpeedPoint = new LatLng(n.getLatitude(),
							n.getLongitude());
					MarkerOptions Speed = new MarkerOptions()
							.position(SpeedPoint)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.camera))
							.title(n.getAddress());
					googleMap.addMarker(Speed);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the web service for the town record of a zip code and expects
	 * "townCode;townName;cityName". The city code is the first five characters of the town code,
	 * e.g. 63000050 gives 63000. The city name is the third field up to where the town name
	 * starts, e.g. "臺北市中正區" less "中正區" gives "臺北市".
	 */
	private void getCityTown(String zipCodeStr) {
		try {

			String queryUrl = "psTOWNs.svc/json/2/"
					+ zipCodeStr;

			String json = ToWebService.invokeAppverWS(queryUrl);
			String TownCitynmData = UtilityLib.getTownCityfromJSON(json);

			String townCode = TownCitynmData.split(";")[0];
			String townName = TownCitynmData.split(";")[1];
			String CityNm = TownCitynmData.split(";")[2];

			cityCd = townCode.substring(0, 5);
			// If the town name is not found, indexOf returns -1 and substring throws, which leads
			// to the defaults below.
			cityNm = CityNm.substring(0, CityNm.indexOf(townName));

			townCd = townCode;
			townNm = townName;

		} catch (Exception e) {
			// Any failure (network, missing field or bad substring) restores all four default
			// values together, so the codes and names stay consistent.
			e.printStackTrace();
			cityNm = default_cityNm;
			cityCd = default_cityCd;
			townNm = default_townNm;
			townCd = default_townCd;
		}
	}

	// 取得城市名子
	private void getCity() {
		// Tries three ways to get a last-known location: the best enabled fine provider, then the
		// network provider, then the best provider again. Each attempt registers this activity for
		// updates before reading. Without either permission it returns with mostRecentLocation
		// unchanged.
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			String best = locationManager.getBestProvider(criteria, true);
			if (best != null) {
				if (ActivityCompat.checkSelfPermission(UnitedPsSpeedGunActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(UnitedPsSpeedGunActivity.this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				// Updates every 2 s with no minimum distance; onDestroy removes this registration
				// through removeUpdates(this).
				locationManager.requestLocationUpdates(best, 2000, 0, this);
				isEnabled = locationManager
						.isProviderEnabled(best);
				mostRecentLocation = locationManager.getLastKnownLocation(best);
			}


			// 如果上面的方式無法取經緯度
			if (mostRecentLocation == null) {
				// The network provider is asked for updates every 1 s or 1 m before its last known
				// location is read.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 1, this);
				isEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				mostRecentLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			}

			if (mostRecentLocation == null) {
				// 如果上面的方式無法取經緯度
				String bestProvider = locationManager.getBestProvider(criteria, true);

				if (bestProvider != null) {
					locationManager.requestLocationUpdates(bestProvider, 2000, 0, this);
					isEnabled = locationManager.isProviderEnabled(bestProvider);

					// 再次嘗試用上次所知取得經緯度
					mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
				}
			}

			// 將經緯座標轉換成地址，存在addresses
			final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			if (mostRecentLocation != null) {
				final double latitude = mostRecentLocation.getLatitude();
				final double longitude = mostRecentLocation.getLongitude();
				// The city shown before the lookup is kept so the callback can tell whether the
				// geocoded city differs and the spinners need rebuilding.
				final String shownCity = NOW_CITY;
				// The lookup may use the network, so it runs off the main thread.
				new AddressLookup(geocoder, latitude, longitude) {
					@Override
					protected void onPostExecute(List<Address> result) {
						addresses = result;
						try {
							// With no result, addresses is null here and the catch keeps NOW_CITY.
							if (!addresses.isEmpty()) {
								// Converts 台 to 臺 so the name compares in the same spelling as the
								// defaults and the 臺灣省 check below.
								NOW_CITY = ((addresses.get(0).getAdminArea().replaceAll("台", "臺")));
								// 行政區為臺灣省時預設為臺北市
								if (addresses.get(0).getAdminArea().replaceAll("台", "臺").equals("臺灣省")) {
									NOW_CITY = "臺北市";
								}
								psspeedSelectTextView.setText("目前選擇縣市區域:" + NOW_CITY);
								// onCreate built the spinners and the list before the city came, so
								// they are built again for a new one, the map's markers with them.
								if (!NOW_CITY.equals(shownCity)) {
									getCityListSpinner();
									if (googleMap != null) {
										googleMap.clear();
										makeSysLocationMarker();
									}
									initSpinners();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//跑縣市名稱
	private void getCityListSpinner() {
		// Rebuilds both city arrays from the local list at its length; a null entry leaves null at
		// that index in both arrays. It then fills the town spinner for NOW_CITY.
		try {
			JSSpeedTestObject[] CityList = JSLocalDataDownloadManger.getInstance().getSpeedTestList();
			aryCityNm = new String[CityList.length];
			aryCityCd = new String[CityList.length];
			for (int i = 0; i < CityList.length; i++) {
				JSSpeedTestObject Spolice = CityList[i];
				if (Spolice != null) {
					aryCityCd[i] = Spolice.citycode;
					aryCityNm[i] = Spolice.cityname;
				}
			}
			getTownListSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// 取得鄉鎮市區名稱資料
	private void getTownListSpinner() {
		// Finds NOW_CITY's index (last match, 0 if absent) and loads that city's towns into the
		// parallel arrays. It then sets the city spinner to that index with its label, and the
		// town spinner to its first entry.
		int No = 0;
		for (int j = 0; j < aryCityCd.length; j++) {
			if (NOW_CITY.equals(aryCityNm[j])) { No = j; }
		}
		try {
			JSLawEnforcementTownObject[] TwonList = JSLocalDataDownloadManger.getInstance().getLawEnforcementTownList(aryCityCd[No]);
			aryTownCd = new String[TwonList.length];
			aryTownNm = new String[TwonList.length];
			// 將縣市下的區域存入陣列
			for (int i = 0; i < TwonList.length; i++) {
				JSLawEnforcementTownObject townPerson = TwonList[i];
				aryTownCd[i] = townPerson.towncode;
				aryTownNm[i] = townPerson.townname;
			}
			try {
				if (aryCityNm.length != 0) {
					psspeedSelectSpinner.setAdapter(getCityNameSpinner());
					psspeedSelectSpinner.setSelection(No);
					psspeedSelectTextView.setText("目前選擇縣市區域:" + aryCityNm[No]);
				}
				// 從縣市查詢鄉鎮市區、需先取得目前縣市
				if (aryTownNm.length != 0) {
					psspeedSelectTownSpinner.setAdapter(getTownNameSpinner());
					psspeedSelectTownSpinner.setSelection(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the city spinner adapter from the current aryCityNm and the screen width; the
	 * deprecated Display.getSize call is why the warning is suppressed.
	 */
	@SuppressWarnings("deprecation")
	private PoliceWhereSpinnerTownAdapter getCityNameSpinner() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		return new PoliceWhereSpinnerTownAdapter(this,R.layout.towing_spinner_town_layout,aryCityNm, screenWidth);
	}

	/**
	 * Same as getCityNameSpinner but over aryTownNm, so it must be called after the town arrays
	 * are refilled.
	 */
	@SuppressWarnings("deprecation")
	private PoliceWhereSpinnerTownAdapter getTownNameSpinner() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		return new PoliceWhereSpinnerTownAdapter(this,R.layout.towing_spinner_town_layout,aryTownNm, screenWidth);
	}

	/**
	 * Reads the stream line by line, drops lines that are exactly "null" and ends each kept line
	 * with "\n"; for example "a", "null", "b" gives "a\nb\n". The stream is closed in finally, and
	 * a read error returns what was read so far.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {

			while ((line = reader.readLine()) != null) {
				if (!line.equals("null"))
					sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// 取得城市名稱資料

	private ArrayAdapter<String> getCitySpinnerAdapter() {
		// Fetches the city list from the web service, where each entry is "code;name", and
		// rebuilds both city arrays. It then finds the index of cityNm, with 台 converted to 臺.
		ArrayAdapter<String> cityAdapter = null;
		try {

			String queryUrl = "psCITYs.svc/json/";

			String json = ToWebService.invokeAppverWS(queryUrl);

			List<String> aryCitylist = new ArrayList<String>();
			aryCitylist = UtilityLib.getCityListfromJSON(json);
			aryCityCd = new String[aryCitylist.size()];
			aryCityNm = new String[aryCitylist.size()];

			int i = 0;
			for (String s : aryCitylist) {
				aryCityCd[i] = s.split(";")[0];
				aryCityNm[i] = s.split(";")[1];
				i++;
			}

			cityAdapter = new ArrayAdapter<String>(this,
					R.layout.towing_spinner_layout, aryCityNm);
			cityAdapter
					.setDropDownViewResource(R.layout.towing_spinner_layout);

			// getPosition returns -1 for a name not in the list; the index then throws, cityCd
			// stays unchanged, and the adapter already built is still returned.
			SELECT_CITY_IDX = cityAdapter
					.getPosition(cityNm.replaceAll("台", "臺"));
			cityCd = aryCityCd[SELECT_CITY_IDX];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cityAdapter;
	}

	// 取得鄉鎮市區名稱資料
	private ArrayAdapter<String> getTownSpinnerAdapter(String cityCode) {
		// Fetches a city's towns, each "code;name", into arrays one longer than the result. Index
		// 0 holds "全部" with code "@", so 3 towns give length 4 with towns at 1 to 3.
		ArrayAdapter<String> townAdapter = null;

		try {
			String queryUrl = "psTOWNs.svc/json/1/"
					+ cityCode;

			String json = ToWebService.invokeAppverWS(queryUrl);
			List<String> aryCitylist = new ArrayList<String>();
			aryCitylist = UtilityLib.getTownListfromJSON(json);
			aryTownCd = new String[aryCitylist.size() + 1];
			aryTownNm = new String[aryCitylist.size() + 1];
			aryTownCd[0] = "@";
			aryTownNm[0] = "全部";

			int i = 1;
			for (String s : aryCitylist) {
				aryTownCd[i] = s.split(";")[0];
				aryTownNm[i] = s.split(";")[1];
				i++;
			}

			townAdapter = new ArrayAdapter<String>(this,
					R.layout.towing_spinner_layout, aryTownNm);
			townAdapter
					.setDropDownViewResource(R.layout.towing_spinner_layout);

			// If townNm is not in the new list, -1 makes the next line throw; townCd keeps its old
			// value and the adapter is still returned.
			SELECT_TOWN_IDX = townAdapter.getPosition(townNm);

			townCd = aryTownCd[SELECT_TOWN_IDX];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return townAdapter;
	}

	/**
	 * Checks Google Play services the same way as initialList. On success it takes the shared
	 * location and requests the map. isRelocate is cleared so the next first updateLocation
	 * records a new recentre point.
	 */
	private void initialMap() {
		try {
			lms = (LocationManager) getSystemService(LOCATION_SERVICE);

			int errorId = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getBaseContext());
			if (errorId != ConnectionResult.SUCCESS) {
				Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(errorId,
						this, 10);
				errDialog.show();
			} else {
				sysLocation = NpaCallActivity.locationB;
				initGoogleMap();
			}

			isRelocate = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	// 設定 titlebar及layout控制項
	private void _initControls() {
		// thisActivity serves resetMapCenter as both context and location listener.
		thisActivity = this;
		setBarTitle(R.string.speedcam_byArea_short);
		setLeftButton(R.string.last_page, UniteSelectItemActivity.class);

		// 設手動定位樣式與監聽
		setRightButton(R.string.pbs_search, _OnBtnRightClick);
		// The right button is set up with its handler but starts hidden; showServicesWithWheel
		// hides it again after each use.
		setRightButtonHidden(true);
		initSpinners();
	}

	private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Opens the selection screen with request code 1, which onActivityResult checks, and
			// names this activity in the extras.
			Intent i = new Intent(UnitedPsSpeedGunActivity.this,
					UniteSelectItemActivity.class);
			i.putExtra("Activity",
					"UnitedPsSpeedGunActivity");
			startActivityForResult(i, 1);
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK is handled; the codes come from the extras set by
		// UniteSelectItemActivity.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				cityCd = data.getStringExtra("UniteSelectItemActivityCityCd");
				townCd = data.getStringExtra("UniteSelectItemActivityTownCd");

				updateSpeedcamList();

				// The map is cleared now, while the query's markers are only added later in
				// onPostExecute, so they survive this clear; the position marker is redrawn at
				// once.
				googleMap.clear();
				makeSysLocationMarker();
			}
		}
	}

	private void showServicesWithWheel(View mView) {

		// The wheel starts at the last chosen radius. On "完成" the index is stored, the camera
		// zooms to the matching level, a radius query runs around sysLocation and the button shows
		// the chosen label.
		final OneItemPicker dt = new OneItemPicker(this, queryRadiusNm);
		dt.setItem(itemSelected);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("選擇查詢半徑");
		builder.setView(dt);

		builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				int itemID = dt.getClassIdx();
				itemSelected = itemID; // 記住使用者選擇的半徑

				// 更新地圖鏡頭
				updateLocationCamera(sysLocation, zoom[itemID]);

				if (sysLocation != null) {
					double latitude = sysLocation
							.getLatitude();
					double longitude = sysLocation
							.getLongitude();

					// The position marker is redrawn after the query has cleared the map.
					updateSpeedCamData(latitude, longitude);
					makeSysLocationMarker();
				} else {
					UnitedPsSpeedGunActivity.this.showToast(
							"無法解析所在縣市\n請稍候再試", 5);
				}
				setRightButtonText(queryRadiusNm[itemID]);
				setRightButtonHidden(true);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});
		builder.show();
	}

	// 連接網路從平台取得GPS測速點座標
	private void updateSpeedCamData(Double latitude, Double longitude) {

		// Clears every marker, the position marker included, so callers redraw it. A background
		// call queries by point and radius, and onPostExecute adds markers and then zooms the
		// camera to resizeLatLng at the radius level.
		System.out.println("updateData.......");

		googleMap.clear();
		final ProgressDialog mypDialog = ProgressDialog.show(this, "查詢測速執法點",
				"請稍後...", true);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

			List<SpeedcamData> ListSpeedcamData = new ArrayList<SpeedcamData>();
			String json = "";

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// With latitude 25.0, longitude 121.5 and itemSelected 1, the path is
					// psSpeedGun.svc/json/1/25.0/121.5/0.01.
					String url = "psSpeedGun.svc/json/1/" + latitude.toString()
							+ "/" + longitude.toString() + "/"
							+ queryRadius[itemSelected];
					json = ToWebService.invokeAppverWS(url);
					WSconnFlag = "0";
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					WSconnFlag = "2";
					System.out.println("測速執法點webservice timeout");
				} catch (Exception e) {
					e.printStackTrace();
					WSconnFlag = "1";
					System.out.println("測速執法點webservice exception");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				try {
					boolean setValue = true;
					if (WSconnFlag.equals("0") && json.length() > 0) {
						try {
							ListSpeedcamData = null;
							ListSpeedcamData = UtilityLib
									.getSpeedcamListfromJSON(json);
							if (ListSpeedcamData.isEmpty()) {
								builder.setTitle("您所查詢的範圍沒有測速執法點");
							} else {
								setValue = false;
								for (SpeedcamData n : ListSpeedcamData) {
									LatLng SpeedPoint = new LatLng(
											n.getLatitude(), n.getLongitude());
									MarkerOptions Speed = new MarkerOptions()
											.position(SpeedPoint)
											.icon(BitmapDescriptorFactory
													.fromResource(R.drawable.camera))
											.title(n.getAddress());
									googleMap.addMarker(Speed);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (WSconnFlag.equals("2")) {
						builder.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						builder.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					} else {
						builder.setTitle("測速執法點資料更新失敗，請稍後再試");
					}

					if (setValue) {
						builder.setPositiveButton(R.string.goGPSsetting,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}

					// resizeLatLng is the first position stored by updateLocation, so the camera
					// returns there rather than to the newest location.
					googleMap.moveCamera(CameraUpdateFactory
							.newLatLng(resizeLatLng));
					googleMap.animateCamera(CameraUpdateFactory
							.zoomTo(zoom[itemSelected]));

					mypDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		mTask.execute();
	}

	/**
	 * Countdown that tries to use the current location on its ticks and, when it runs out with no
	 * location used, shows a toast.
	 */
	public class myCountDownTimer extends CountDownTimer {
		public myCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			if (!location_updated) {
				showToast("無法解析所在縣市\n請稍候再試", 5);
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// 尚未更新位置且已有位置與網路時，更新位置
			if (!location_updated
					&& millisUntilFinished < (cDStartTime - 1) * 1000
					&& sysLocation != null) {
				if (isOnline()) {
					updateLocation(sysLocation);
				}
			}

			// Below 13500 ms remaining, an offline device gets one toast; otherwise, with GPS off,
			// the GPS dialog is attempted, and gpsDialogShow limits it to one showing.
			if (millisUntilFinished < (cDStartTime - 1) * 1500
					&& !isOnline() && !showOnlineToast) {
				showToast("目前沒有網路連線\n請確定您的網路狀況", 5);
				showOnlineToast = true;
			} else if (millisUntilFinished < (cDStartTime - 1) * 1500
					&& !lms.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !gpsDialogShow) {

				showGpsDialog();
			}
		}
	}

	/**
	 * A non-cancellable dialog asking to switch on GPS. The flag is set before show so later ticks
	 * cannot open a second one, and either button keeps the flag set.
	 */
	private void showGpsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("GPS定位服務未開啟");
		builder.setMessage("請開啟您的GPS定位服務");
		builder.setCancelable(false);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				gpsDialogShow = true;
			}
		});

		builder.setPositiveButton("前往設定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						gpsDialogShow = true;
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});

		gpsDialog = builder.create();

		if (gpsDialog != null && !gpsDialog.isShowing() && !gpsDialogShow) {
			gpsDialogShow = true;
			gpsDialog.show();
		}

		gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
				gpsDialogShow = true;

			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();

		// Ignores touches for one second after resume; MotionEvent times use the same uptime clock
		// as SystemClock.uptimeMillis, so the comparison in dispatchTouchEvent is valid.
		resumeTime = SystemClock.uptimeMillis() + 1000;
		startLocationUpdate();

		// 地圖移至目前位置
		try {
			if (googleMap != null) {
				// Recentres only once the map exists; on the first resume, onMapReady usually has
				// not run yet and sets the camera itself.
				resetMapCenter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the fused updates that onResume started, so they only run while the activity is in
		// the foreground.
		stopLocationUpdate();
	}

	private void startLocationUpdate() {
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// A null looper delivers the callbacks on the calling thread's looper, here the main
		// thread.
		mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
	}
	private void stopLocationUpdate() {
		mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
	}
	private long resumeTime = 0;

	// onResume後一秒內忽略觸控事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		// Returning true consumes the event, so nothing in the activity reacts during the window
		// set in onResume.
		if (motionEvent.getEventTime() < resumeTime)
			return true;
		else
			return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the LocationManager registrations made with this activity as listener by getCity
		// and resetMapCenter.
		if (countDownTimer != null)
			countDownTimer.cancel();
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	private void initGoogleMap() {
		fm.getMapAsync(this);
	}

	private void updateLocationCamera(Location location, float zoom) {

		// A null location returns before touching the map, so callers may pass sysLocation even
		// before it is known.
		if (location == null)
			return;

		double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		// Create a LatLng object for the current location
		LatLng latLng = new LatLng(latitude, longitude);

		// Show the current location in Google Map
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

		// Zoom in the Google Map
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));

	}

	private void setSysLocation(Location sysLocation) {
		this.sysLocation = sysLocation;
	}

	private void updateLocation(Location location) {

		// The first call runs a radius query around the given location and stops the countdown;
		// later calls only store the location and move the marker.
		if (!location_updated) {
			location_updated = true;
			// 停止計時
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			updateSpeedCamData(latitude, longitude);

			// 更新我的位置標記
			makeSysLocationMarker();
		} else {
			setSysLocation(location);
			// 更新經緯度
			makeSysLocationMarker();
		}
		// resizeLatLng is stored on the first call; the query's onPostExecute runs later on the
		// main thread, so it reads a value that is already set.
		if (!isRelocate) {
			resizeLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			isRelocate = true;
		}
	}

	private void makeSysLocationMarker() {

		// Nothing is drawn until sysLocation is known; the old marker is removed first so only one
		// exists.
		if (sysLocation == null)
			return;

		// 新增我的位置
		if (myMarker != null)
			myMarker.remove();

		LatLng myLatLng = new LatLng(sysLocation.getLatitude(),
				sysLocation.getLongitude());

		MarkerOptions myMarkerOptions = new MarkerOptions();
		myMarkerOptions.position(myLatLng);

		myMarkerOptions.title("您目前所在位置");
		myMarkerOptions.draggable(false);
		myMarker = googleMap.addMarker(myMarkerOptions);
	}

	// ---------------------------------
	// 網路檢測
	// ---------------------------------

	private boolean isOnline() {
		// Counts as online only when an active network exists and reports itself connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	// ==================================================================================

	public void showToast(String msgString, int closeTime) {
		// The application context is used because the toast is static and outlives this activity.
		Context applicationContext = getApplicationContext();
		// Pending cancels are dropped first so an earlier call cannot hide the new text early;
		// closeTime 5 schedules the cancel at 5001 ms.
		mHandler.removeCallbacks(cancelToastTask);

		if (mToast != null) {
			mToast.setText(msgString);
		} else {
			mToast = Toast.makeText(applicationContext, msgString,
					Toast.LENGTH_LONG);
		}
		mHandler.postDelayed(cancelToastTask, (closeTime * 1000) + 1);
		mToast.show();
	}

	/**
	 * Static, so it reaches only the static toast; it cancels whatever message is currently shown.
	 */
	private static Runnable cancelToastTask = new Runnable() {

		public void run() {
			mToast.cancel();
		}
	};

	// --------------------------------------------------------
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
	public void onMapReady(GoogleMap googleMap) {

		try {
			// Stores the map, fixes it north-up and flat, and adds camera markers from local data
			// near mostRecentLocation or fixed coordinates. Without permission it shows a wide
			// fixed view and stops; otherwise it enables the my-location layer, zooms to
			// sysLocation or a fixed point, and installs a text-only info window.
			this.googleMap = googleMap;
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// 設定地圖功能
			UiSettings uSettings = this.googleMap.getUiSettings();
			uSettings.setCompassEnabled(true);
			uSettings.setRotateGesturesEnabled(false);
			uSettings.setTiltGesturesEnabled(false);
			uSettings.setScrollGesturesEnabled(true);
			uSettings.setZoomGesturesEnabled(true);

			JSSpeedTestDataObject[] NowSpeededData;
			int No = 0;
			for (int j = 0; aryCityNm != null && j < aryCityNm.length; j++) {
				if (NOW_CITY.equals(aryCityNm[j])) {
					No = j;
				}
			}
			if (mostRecentLocation == null) {
				NowSpeededData = JSLocalDataDownloadManger.getInstance().getSpeedTestData( 25.0428, 121.5268);
			} else {
				NowSpeededData = JSLocalDataDownloadManger.getInstance().getSpeedTestData((mostRecentLocation.getLatitude()), (mostRecentLocation.getLongitude()));
			}

			List<SpeedcamData> Point = new ArrayList<SpeedcamData>();
			for (int n = 0; n < NowSpeededData.length; n++) {
				// Each entry has its own try, so a bad coordinate drops only that marker.
				try {
					JSSpeedTestDataObject Speeddata = NowSpeededData[n];
					SpeedcamData tempSpeedcamData = new SpeedcamData(
							Speeddata.address, Double.parseDouble(Speeddata.latitude),
							Double.parseDouble(Speeddata.longitude));
					Point.add(tempSpeedcamData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				for (SpeedcamData SP : Point) {
					LatLng SpeedPoint = new LatLng(SP.getLatitude(), SP.getLongitude());
					MarkerOptions Speed = new MarkerOptions().position(SpeedPoint)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.camera))
							.title(SP.getAddress());
					googleMap.addMarker(Speed);
				}
			} catch (Exception d) {
				d.printStackTrace();
			}
			// setMyLocationEnabled needs a location permission, so the check must come before it;
			// without one, the method returns after the wide camera view.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// 如果沒有權限顯示TW定位
				LatLng taiwan = new LatLng(23.909481, 120.980436);

				// 定位轉為CameraUpdateFactory.newLatLng()物件給googleMap使用
				CameraUpdate newLatLng = CameraUpdateFactory.newLatLng(taiwan);
				CameraUpdate cameraUpdateZoom = CameraUpdateFactory.zoomTo(7);

				// 將定位套用googleMap上
				this.googleMap.moveCamera(newLatLng);
				this.googleMap.animateCamera(cameraUpdateZoom);
				return;
			}
			this.googleMap.setMyLocationEnabled(true);
			LatLng defaultPos = new LatLng(23.880790, 120.984455);
			// The camera jumps to a fixed point first, then animates to level 16 on sysLocation,
			// or on that same point when sysLocation is null.
			this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(defaultPos));

			// Google map放大至目前位置
			CameraPosition cameraPosition = null;
			if (sysLocation != null) {
				cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(sysLocation.getLatitude(),
								sysLocation.getLongitude())).zoom(16).build();
			} else {
				cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(23.880790, 120.984455))
						.zoom(16).build();
			}

			this.googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
						@Override
						public void onMyLocationChange(Location arg0) {
						}
					});

			// 設定 InfoWindow
			this.googleMap
					.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

						@Override
						public View getInfoWindow(Marker marker) {
							// Returning null here makes the map keep its default window frame and
							// fill it with getInfoContents.
							return null;
						}

						@Override
						public View getInfoContents(Marker marker) {

							Context context = UnitedPsSpeedGunActivity.this;

							// 自訂View 標題
							TextView infoTitle = new TextView(context);
							infoTitle.setTextColor(Color.BLUE);
							infoTitle.setGravity(Gravity.LEFT);
							infoTitle.setTypeface(null, Typeface.BOLD);
							// A fixed 600-pixel width with at most four lines lets long addresses
							// wrap instead of widening the window.
							infoTitle.setWidth(600);
							infoTitle.setTextSize(16);
							infoTitle.setText(marker.getTitle());
							infoTitle.setMaxLines(4);
							// 自訂Layout
							LinearLayout infoView = new LinearLayout(context);
							infoView.setOrientation(LinearLayout.VERTICAL);
							infoView.addView(infoTitle);
							return infoView;
						}
					});
		} catch (Exception m) {
			m.printStackTrace();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 200: {
			}
		}
	}
	// 地圖移動中央
	private void resetMapCenter() {

		// Starts from BGService's location. When an enabled provider matches the criteria, its
		// last known location replaces that value even if null; the network and best-provider
		// fallbacks follow. Without permission it returns without moving the map.
		Location location = null;

		location = BGService.getLocation(thisActivity);

		LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		String best = locationMgr.getBestProvider(criteria, true);
		if (best != null) {
			if (ActivityCompat.checkSelfPermission(thisActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(thisActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			locationMgr.requestLocationUpdates(best, 2000, 0, (LocationListener) thisActivity);
			location = locationMgr.getLastKnownLocation(best);
		}

		if (location == null) {
			locationMgr.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 1, (LocationListener) thisActivity);

			location = locationMgr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (location == null) {

			// 如果上面的方式無法取經緯度
			String bestProvider = locationMgr.getBestProvider(criteria, true);

			if (bestProvider != null) {
				locationMgr.requestLocationUpdates(bestProvider, 2000, 0, (LocationListener) thisActivity);
				// 再次嘗試用上次所知取得經緯度
				location = locationMgr.getLastKnownLocation(bestProvider);
			}
		}
		if (location != null) {

			LatLng NowCoordinate = new LatLng(location.getLatitude(),
					location.getLongitude());
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(NowCoordinate);
			// Moves to the location at once, then animates to zoom 15 there.
			builder.zoom(15);
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(NowCoordinate));
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(builder.build()));

		}

	}

}
