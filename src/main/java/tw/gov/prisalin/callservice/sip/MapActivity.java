/*
 * Lets a user confirm their position on a Google map before starting a SIP call through
 * CallActivity, or go back and dial 110 by phone instead. Positions come from three sources: the
 * map's own fixes, a tap that drops a manual marker, or, after a countdown, a location handed over
 * from NpaCallActivity. ReverseGeocodingTask resolves each position in the background to an
 * administrative area name. That name is looked up in an area-code map and then in shared
 * preferences to find a SIP number. updateServiceStatus combines network state, area support and
 * geocoding success into the ServiceStatus that the call buttons read. The map arrives
 * asynchronously before any listener exists, while a network receiver and a ten-second timer, both
 * started in onCreate and released in onDestroy, keep the status and fallbacks current.
 */
package tw.gov.prisalin.callservice.sip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.zaldavan.SipLib;
import tw.com.zaldavan.Utils;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.activities.SipCallUserGuideActivity;

/**
 * Most state lives in plain fields shared by UI callbacks, the countdown timer and
 * ReverseGeocodingTask. Timer callbacks and onPostExecute run on the main thread, but
 * doInBackground writes already_Geo from a worker thread.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback {
    private String TAG = MapActivity.class.getSimpleName();
    private GoogleMap googleMap;
    /**
     * Static, so one toast object is reused across instances; showToast changes its text instead
     * of stacking new toasts, and hideToastTask cancels it.
     */
    private static Toast mToast = null;
    private boolean isDevelop = false;
    private boolean doSystemGc = false;
    private static Handler mHandler;

    static {
        // Created when the class is initialised, so it posts to the looper of the thread that
        // loaded the class; showToast schedules hideToastTask on it.
        mHandler = new Handler();
    }

    /**
     * Posted by showToast after its delay; mToast has always been set by showToast before this is
     * posted.
     */
    private static Runnable hideToastTask = new Runnable() {
        public void run() {
            mToast.cancel();
        }
    };
    private CountDownTimer countDownTimer;
    /**
     * Timer and tick lengths in seconds. onCreate multiplies both by 1000, giving a 10 000 ms
     * countdown with 1 000 ms ticks, and onTick treats anything under (10 - 1) * 1000 = 9 000 ms
     * left as the first second having passed.
     */
    private long cDStartTime = 10;
    private long cDInterval = 1;
    private MyLocationSource source;
    /**
     * Set by the timer when the handed-over location was used instead of a map fix; updateLocation
     * then installs source as the map's location source.
     */
    private boolean useSysLocation = false;
    /**
     * Uptime in milliseconds before which dispatchTouchEvent swallows touches; onResume sets it
     * one second ahead.
     */
    private long resumeTime = 0;
    private LocationManager lms;    // GPS has on or not.

    /**
     * Manual marker coordinates; makeCall sends these instead of the info_ fix whenever has_marker
     * is true.
     */
    private double marker_latitude;
    private double marker_longitude;
    /**
     * City names offered in the manual choice dialog, built by checkCityNameLength and then
     * suffixed in place by checkCityEnable.
     */
    String[] defaultCitys;

    private boolean isTesting = false;
    private String original_location = "";

    /**
     * Only PUBLIC_IP and NAT_NETWORK permit a SIP call (see canMakeSipCall); NOT_GET_GEOINFO leads
     * the call button to the manual city dialog.
     */
    public enum ServiceStatus {PUBLIC_IP, NAT_NETWORK, NO_NETWORKING, NOT_IN_SUPPORTED_AREA, NOT_GET_GEOINFO}

    private Location current_location = null;
    /**
     * True while the marker on the map is the automatic one. makeMarker sets it, and dismissOrHide
     * reads it to choose between toggling the info window and removing a manual marker.
     */
    private boolean usingCurrentLocation = true;
    boolean location_updated = false;
    private ServiceStatus status = ServiceStatus.NO_NETWORKING;

    /**
     * Last automatic fix, copied in onMyLocationChange and sent by makeCall; the epoch string and
     * zeros remain until a fix arrives.
     */
    private String info_time = "1970-01-01 00:00:00";
    private double info_latitude = 0;
    private double info_longitude = 0;
    private double info_altitude = 0;
    private float info_accuracy = 0;
    /**
     * Area name from the latest applied geocoding result or the city dialog; isInSupportedArea
     * resolves it to area_code and area_sip_number.
     */
    private String admin_area = "";
    private String area_code = "";

    private boolean has_marker = false;

    /**
     * Request times of the newest applied geocoding result, kept separately for the automatic
     * location and the manual marker, so a slower, older task cannot overwrite a newer answer.
     */
    private long my_location_last_request_reverse_geocoding_time = 0;
    private long marker_last_request_reverse_geocoding_time = 0;

    private String area_sip_number = "";

    /**
     * Handed-over location used as a fallback fix by the timer and replayed by MyLocationSource.
     */
    private Location sysLocation;
    private AlertDialog dialogDial110;

    private NetworkReceiver receiver = null;

    private AlertDialog gpsDialog;
    /**
     * already_Geo turns true once any geocoding task finishes its background step. getGeoInfo
     * records whether the latest applied result named an area, and already_Choice marks that the
     * user has just picked a city.
     */
    boolean geoChk = true;
    boolean already_Geo = false;
    boolean getGeoInfo = false;
    boolean already_Choice = false;
    /**
     * Index of the last chosen city, preselected the next time the dialog opens.
     */
    private int cityChoice = 0;

    /**
     * Replaced in onCreate with the map from SipLib. Keys are area names as returned by geocoding
     * or shown in defaultCitys.
     */
    Map<String, String> areaCodeMap = new HashMap<String, String>();
    private final float locationThreshold = 0.0005f;
    /**
     * Once set, showGpsDialog never shows the dialog again for this instance; every button and the
     * cancel path also set it.
     */
    private boolean gpsDialogShow = false;
    /**
     * Limits the timer's offline toast to one per instance.
     */
    private boolean showOnlineToast = false;

    /**
     * On the positive button, dials 110 directly with ACTION_CALL when CALL_PHONE is granted;
     * otherwise it only shows a dialog asking for that permission and places no call.
     */
    private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle("請開啟撥打權限");
                    builder.setPositiveButton("確認", null);
                    builder.show();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:110"));
                    startActivityForResult(intent, 0);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView; if it is refused,
        // the default title stays.
        boolean customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_map);
        if (customTitleSupported) {
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        areaCodeMap = SipLib.getInstance().getAreaCodeMap();

        // defaultCitys must exist before checkCityEnable, which edits its entries in place and
        // needs areaCodeMap already loaded.
        defaultCitys = checkCityNameLength();
        checkCityEnable();

        lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without Play services the map is never requested, so googleMap stays null and the
        // timer's location fallback never runs; the error dialog uses request code 10.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // check google play service is whether available
        if (statusCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(statusCode, this, 10).show();
        } else {
            // The handed-over location is read once, and only when Play services are available.
            sysLocation = NpaCallActivity.locationB;
            initGoogleMap();

        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.receiver = new NetworkReceiver();
        // Connectivity broadcasts re-run updateServiceStatus whenever the network changes.
        this.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

        // getting intent data
        Intent in = getIntent();
        Bundle extras = in.getExtras();
        if (extras != null) {
            // Test mode changes the title-bar label, what the 110 button does and the SIP number
            // makeCall sends.
            this.isTesting = extras.getBoolean("testmode");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        int can_count = prefs.getInt("can_count", 0);
        for (int k = 1; k <= can_count; k++) {
            String can = prefs.getString(("CAN_" + k), "");

        }

        this._initControls();
        // Status is first computed before any area name is known, so it reflects only connectivity
        // and the empty area.
        updateServiceStatus();
        // Starts the ten-second fallback countdown; updateLocation cancels it on the first fix.
        countDownTimer = new myCountDownTimer(cDStartTime * 1000, cDInterval * 1000).start();

    }

    // dialog dialog view
    private void showGpsDialog() {
        // Builds a non-cancelable prompt whose buttons either do nothing or open the system
        // location settings; both buttons set gpsDialogShow so the timer does not reopen it.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("GPS定位服務未開啟");
        dialog.setMessage("請開啟您的GPS定位服務");
        dialog.setCancelable(false);

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                gpsDialogShow = true;

            }
        });

        dialog.setPositiveButton("前往設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                gpsDialogShow = true;
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        gpsDialog = dialog.create();
        // Shown only while gpsDialogShow is still false, so the dialog appears at most once per
        // activity instance.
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
    public void onResume() {
        super.onResume();
        // Touches with an event time inside the first second after resume are dropped by
        // dispatchTouchEvent; both values use the uptime clock, so they compare directly.
        this.resumeTime = SystemClock.uptimeMillis() + 1000;

        this.setDoSystemGc(false);
        // The flag was cleared just before, so the task's loop exits at once and it only logs heap
        // usage.
        systemGCtask();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as consumed, so neither the map nor the buttons receive
        // it.
        if (ev.getEventTime() < this.resumeTime) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        this.setDoSystemGc(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.setDoSystemGc(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        this.setDoSystemGc(false);
        super.onDestroy();

        //on destroy , unregister the network receiver of broadcast
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }

        // Cancelling stops a pending onTick or onFinish from touching the map or starting a
        // geocoding task after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        this.finish();
        System.gc();
    }

    /**
     * Initialize Google map
     */
    private void initGoogleMap() {

        // request the map first; setup continues from onMapReady
        if (googleMap == null) {
            // get map fragment
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // Setup happens in two passes. This first call only asks for the map and returns;
            // onMapReady stores the map and calls this method again to run the rest.
            mapFragment.getMapAsync(this);
            return;
        }
        // apply google map view type
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);

        // Without either location permission the method returns here, before the my-location
        // layer, the camera move and every listener are set, so taps and fixes are then ignored.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);

        googleMap.setInfoWindowAdapter(new MyInfoWindow(this.getLayoutInflater()));

        // move to default location
        LatLng TAIWAN = new LatLng(23.88079, 120.984455);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(TAIWAN));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(6.5f));

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {

                updateServiceStatus();

                // A manual marker takes precedence: while has_marker is set, new fixes only
                // refresh the status, not the stored fix or the marker.
                if (!has_marker) {
                    info_latitude = location.getLatitude();
                    info_longitude = location.getLongitude();
                    info_altitude = location.getAltitude();
                    info_accuracy = location.getAccuracy();
                    Date d = new Date(location.getTime());
                    // The fix time is formatted in the device's default time zone; for example, 1
                    // 000 ms past the epoch becomes 1970-01-01 00:00:01 in UTC.
                    SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    info_time = (dfm.format(d));
                    current_location = location;
                    updateLocation(location);
                    updateServiceStatus();
                }
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng arg0) {
                // Clearing removes the automatic marker before the manual one is drawn. The marker
                // geocoding task starts first, and its result later updates the title bar and
                // area.
                googleMap.clear();
                ReverseGeocodingTask task = new ReverseGeocodingTask(true);
                task.execute(arg0);
                marker_latitude = arg0.latitude;
                marker_longitude = arg0.longitude;
                makeMarker(arg0, false);
                // From here on, makeCall sends marker_latitude and marker_longitude with info_type
                // M.
                has_marker = true;
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker arg0) {
                dismissOrHide(arg0);
                // Returning true suppresses the default marker-click handling (camera move and
                // info window), leaving dismissOrHide in control.
                return true;
            }
        });


        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                dismissOrHide(marker);
            }
        });
    }

    private void _initControls() {
        Log.d(TAG, "_initControls 1");
        thisActivity = this;

        // set center bar name
        this.setBarTitle("正在定位...");
        // set title bar background and buttons
        this.setBarBackground(R.drawable.top_banner);
        this.setLeftButton(R.drawable.intro_back_btn, NpaCallActivity.class, true);
        this.setRightButton2(R.drawable.guide_btn, SipCallUserGuideActivity.class, false);

        // The development button appears only when isDevelop is set and test mode is off;
        // isDevelop is false as declared.
        if (this.isDevelop && !this.isTesting) {
            Button btnDevelop = (Button) findViewById(R.id.develop_btn);
            btnDevelop.setVisibility(View.VISIBLE);
        }


        // check whether the device has phone ability
        boolean hasPhoneAbility = this.hasPhoneAbility();

        if (isTesting) {
            TextView tvTestLabel = (TextView) findViewById(R.id.tv_testmode);
            // Test mode shows a label in a bundled font, with its colours at alpha 125 of 255,
            // about half opacity.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/dftt_r5u.ttc");
            tvTestLabel.setTypeface(font);

            ColorStateList oldColors = tvTestLabel.getTextColors();
            ColorStateList newColors = oldColors.withAlpha(125);
            tvTestLabel.setTextColor(newColors);
            tvTestLabel.setVisibility(View.VISIBLE);
        }
    }


    /**
     * move the camera to the location when the location is got for the first time
     *
     * @param location the first location
     */
    private void locationFirstTimeUpdate(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        LatLng LATLNG = new LatLng(latitude, longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(LATLNG));
        // moveCamera centres the map first, so the animation only changes the zoom, to street
        // level 15.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    private void setSysLocation() {
        // Makes the map's my-location layer take its fixes from MyLocationSource, which replays
        // sysLocation.
        googleMap.setLocationSource(source);
    }

    private void updateLocation(Location location) {
        // first time to update location
        if (!location_updated) {
            locationFirstTimeUpdate(location);
            location_updated = true;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (useSysLocation) {
                setSysLocation();
            }
        }

        // The automatic marker is redrawn only while no manual marker shows. Geocoding below runs
        // either way, so original_location stays current.
        if (usingCurrentLocation) {
            googleMap.clear();
            makeMarker(location, true);
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        LatLng LATLNG = new LatLng(latitude, longitude);

        // is_marker false routes the result through the my-location timestamp check and stores it
        // as original_location.
        ReverseGeocodingTask task = new ReverseGeocodingTask(false);
        task.execute(LATLNG);


    }

    private void makeMarker(Location location, boolean is_auto) {
        // current_location is null until the first map fix, so dismissOrHide can pass null here,
        // and then no marker is drawn.
        if (location == null) {
            return;
        }
        LatLng markerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        makeMarker(markerLatLng, is_auto);
    }

    private void makeMarker(LatLng LATLNG, boolean is_auto) {
        MarkerOptions markerOpt = new MarkerOptions();
        markerOpt.position(LATLNG);
        // The flag set here is what dismissOrHide reads on the next marker tap, so the kind of
        // marker drawn last decides whether a tap toggles the info window or removes the marker.
        if (is_auto) {
            usingCurrentLocation = true;
            markerOpt.title("自動定位位置");
            // Coordinates show four decimals and accuracy none; for example, 25.03301, 121.56472
            // and 12.6 m show as 25.0330, 121.5647 and 13.
            markerOpt.snippet("緯度：" + String.format("%.4f", LATLNG.latitude) + "度　經度：" + String.format("%.4f", LATLNG.longitude) +
                    "度\n精準度：" + String.format("%.0f", info_accuracy) + "公尺\n您可以於地圖上點選手動定位點");
        } else {
            usingCurrentLocation = false;
            markerOpt.title("手動定位位置");
            markerOpt.snippet("緯度：" + String.format("%.4f", LATLNG.latitude) + "度　經度：" + String.format("%.4f", LATLNG.longitude) +
                    "度\n您可以再點一下標記回復自動定位");
        }
        markerOpt.draggable(false);
        // showInfoWindow opens the snippet right away, rendered by the MyInfoWindow adapter set in
        // initGoogleMap.
        googleMap.addMarker(markerOpt).showInfoWindow();
    }

    /**
     * Make 110 phone call button on click event
     *
     * @param arg0
     */
    public void onBtnMake110CallClicked(View arg0) {
        // Show an "are you sure" dialog here
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setTitle("是否撥打110?");
        alt_bld.setIcon(android.R.drawable.ic_dialog_info);
        alt_bld.setNegativeButton("取消", null);
        alt_bld.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // In test mode only a toast is shown before finishing. Otherwise the
                        // result intent carries calling110 back to the caller, and the closing
                        // transition animation is turned off.
                        if (isTesting) {
                            showToast("此功能會以內建電話撥出至110", 5);
                            finish();
                        } else {
                            Intent in = new Intent(MapActivity.this, NpaCallActivity.class);
                            in.putExtra("calling110", true);
                            setResult(Activity.RESULT_OK, in);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                });

        alt_bld.create();
        // Not cancelable, so the user has to choose one of the two buttons.
        alt_bld.setCancelable(false);
        alt_bld.show();
    }

    /**
     * Make Sip Call button on click event
     *
     * @param arg0
     */
    public void onBtnMakeSipCallClicked(View arg0) {
        // Until some geocoding task has finished its background step, the button only reports that
        // locating is in progress.
        if (already_Geo == true) {
            if (canMakeSipCall()) {
                if (status == ServiceStatus.NAT_NETWORK) {
                    showToast("您位於私人網路內\n影像或聲音可能會遭您的網路阻擋", 5);
                }
                makeCall();
            } else if (ServiceStatus.NOT_GET_GEOINFO.equals(status) && geoChk == true) {
                cityChoiceDialogShow();
            } else {
                switch (status) {

                    case NOT_IN_SUPPORTED_AREA:
                        showToast("您所在地區不支援網路報案\n請使用內建電話報案", 5);
                        break;
                    default:
                        showToast("目前沒有網路連線\n請確定您的網路狀況\n或使用內建電話報案", 5);
                }
            }
            // Runs after every attempt: already_Choice is cleared and the status recomputed, so an
            // earlier city pick does not stay in force.
            resetChoiceDialog();
        } else {
            showToast("定位中，請稍後...", 2);
        }

    }

    /**
     * Make Develop call button on click event
     *
     * @param arg0
     */
    public void onBtnDevelopClicked(View arg0) {
        if (isOnline()) {
            // The development path skips the area lookup and calls a fixed number whenever any
            // network is up.
            this.area_sip_number = "11099";

            if (Utils.isInPrivateNetwork()) {
                showToast("您位於私人網路內\n影像或聲音可能會遭您的網路阻擋", 5);
            }

            makeCall();
        } else {
            showToast("目前沒有網路連線\n請確定您的網路狀況\n或使用內建電話報案", 5);
        }
    }

    public void resetChoiceDialog() {
        if (this.geoChk == true) {
            // Clearing already_Choice lets updateServiceStatus return NOT_GET_GEOINFO again while
            // the area is still unknown.
            already_Choice = false;
            updateServiceStatus();
        }
    }

    /**
     * city choice dialog show
     */
    public void cityChoiceDialogShow() {
        // The dialog opens only while no geocoding result has named an area.
        if (!getGeoInfo) {
            new AlertDialog.Builder(this)
                    .setTitle("請選擇您要撥至何縣市的110")
                    .setSingleChoiceItems(defaultCitys, cityChoice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int cityChoiceId) {
                            cityChoice = cityChoiceId;

                            dialog.dismiss();
                            // The chosen entry becomes the area name as shown, including any
                            // suffix from checkCityEnable. With already_Choice set, a failed
                            // lookup yields NOT_IN_SUPPORTED_AREA rather than NOT_GET_GEOINFO.
                            admin_area = defaultCitys[cityChoice];
                            already_Choice = true;
                            updateServiceStatus();
                            if (canMakeSipCall()) {
                                if (status == ServiceStatus.NAT_NETWORK) {
                                    showToast("您位於私人網路內\n影像或聲音可能會遭您的網路阻擋", 5);
                                }
                                makeCall();
                            } else if (ServiceStatus.NOT_GET_GEOINFO.equals(status) && geoChk == true) {
                                cityChoiceDialogShow();
                            } else {
                                switch (status) {

                                    case NOT_IN_SUPPORTED_AREA:
                                        showToast("您所在地區不支援網路報案\n請使用內建電話報案", 5);
                                        break;
                                    default:
                                        showToast("目前沒有網路連線\n請確定您的網路狀況\n或使用內建電話報案", 5);
                                }
                            }
                            resetChoiceDialog();
                        }
                    })
                    .create()
                    .show();
        }

    }

    private void makeCall() {
        Intent intent = new Intent(this, CallActivity.class);

        // Finishing only takes effect after this method returns, so the fields read below are
        // still valid.
        finish();

        // Without a ready map (city chosen from the list), the call's map starts at the fix.
        intent.putExtra("gmap_latlng", googleMap != null ? googleMap.getCameraPosition().target : new LatLng(info_latitude, info_longitude));
        // The zoom falls back to 15, the same street-level zoom used for the first fix.
        intent.putExtra("gmap_zoom", googleMap != null ? googleMap.getCameraPosition().zoom : 15f);
        if (!has_marker) {
            intent.putExtra("info_latitude", info_latitude);
            intent.putExtra("info_longitude", info_longitude);
        } else {
            intent.putExtra("info_latitude", marker_latitude);
            intent.putExtra("info_longitude", marker_longitude);
        }
        intent.putExtra("info_altitude", info_altitude);
        intent.putExtra("info_accuracy", info_accuracy);
        intent.putExtra("info_time", info_time);
        // info_type tells CallActivity whether the position is a manual marker (M) or the
        // automatic fix (A); altitude, accuracy and time always come from the automatic fix.
        intent.putExtra("info_type", (has_marker) ? "M" : "A");
        intent.putExtra("area_code", area_code);

        // Test mode sends a fixed test number; otherwise the number is whatever isInSupportedArea
        // last read for the area.
        if (isTesting) {
            intent.putExtra("sip_number", "NPA_110_Test");
            intent.putExtra("testmode", true);
        } else {
            intent.putExtra("sip_number", this.area_sip_number);
            intent.putExtra("testmode", false);
        }

        this.startActivity(intent);
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Only the active network counts; a null result means there is no network.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isInSupportedArea() {
        // As a side effect, stores area_code and area_sip_number, which makeCall sends. A code C
        // gives the key SIP_C, and an area missing from the map gives SIP_null. Any non-empty
        // stored value counts as supported.
        this.area_code = areaCodeMap.get(this.admin_area);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String code_sip_number = "SIP_" + this.area_code;
        this.area_sip_number = prefs.getString(code_sip_number, "");

        if (this.area_sip_number.equals("")) {
            return false;
        } else {
            return true;
        }

    }

    public void gotoLocationSettings(View arg0) {

        this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

    }

    private boolean canMakeSipCall() {
        if (status == ServiceStatus.PUBLIC_IP || status == ServiceStatus.NAT_NETWORK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Precedence: no network gives NO_NETWORKING. A stored SIP number gives NAT_NETWORK when
     * Utils.isInPrivateNetwork is true and PUBLIC_IP otherwise. An unnamed area with no manual
     * pick gives NOT_GET_GEOINFO, and anything else gives NOT_IN_SUPPORTED_AREA. Each call also
     * rewrites area_code and area_sip_number.
     */
    public void updateServiceStatus() {
        if (isOnline()) {
            if (this.isInSupportedArea()) {
                if (Utils.isInPrivateNetwork()) {
                    updateServiceStatus(ServiceStatus.NAT_NETWORK);
                } else {
                    updateServiceStatus(ServiceStatus.PUBLIC_IP);
                }
            } else if (!getGeoInfo && geoChk == true && !already_Choice) {
                updateServiceStatus(ServiceStatus.NOT_GET_GEOINFO);
            } else {
                updateServiceStatus(ServiceStatus.NOT_IN_SUPPORTED_AREA);
            }
        } else {
            updateServiceStatus(ServiceStatus.NO_NETWORKING);
        }
    }

    private void updateServiceStatus(ServiceStatus status) {
        this.status = status;
    }

    private boolean hasPhoneAbility() {
        boolean hasPhoneAbility = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without telephony report PHONE_TYPE_NONE.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneAbility = false;
        }
        return hasPhoneAbility;
    }

    private void dismissOrHide(Marker arg0) {
        // Tapping the automatic marker toggles its info window. Tapping a manual marker removes
        // it, restores the area geocoded for the device's own location and redraws the automatic
        // marker.
        if (usingCurrentLocation) {
            if (arg0.isInfoWindowShown()) {
                arg0.hideInfoWindow();
            } else {
                arg0.showInfoWindow();
            }
        } else {
            arg0.remove();
            this.admin_area = this.original_location;
            // Only the title depends on original_location being known; the status is recomputed
            // either way.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!original_location.equals("")) {
                        setBarTitle("您位於" + original_location);
                    }
                    updateServiceStatus();
                }
            });
            // has_marker has to drop before makeMarker so that later fixes again update the stored
            // fix and redraw the marker.
            this.has_marker = false;
            makeMarker(current_location, true);
        }
    }

    public void showToast(String toast, int interval) {

        Context context = getApplicationContext();

        // Removing the pending hide first lets the newest call set the hide time; for example,
        // interval 5 posts the hide 5 001 ms after this call, replacing any earlier schedule.
        mHandler.removeCallbacks(hideToastTask);
        if (mToast != null) {
            mToast.setText(toast);
        } else {
            mToast = Toast.makeText(context, toast, Toast.LENGTH_LONG);
        }
        mHandler.postDelayed(hideToastTask, interval * 1000 + 1);
        mToast.show();
    }

    /**
     * Resolves one LatLng to an area name off the main thread. The name is applied on the main
     * thread only if no newer request of the same kind has already been applied.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        boolean is_marker;
        long requested_time;

        public ReverseGeocodingTask(boolean is_marker) {
            this.is_marker = is_marker;
            // Stamped at construction on the main thread and compared in onPostExecute. For
            // example, with tasks stamped 100 and 200, if 200 finishes first, the 100 result then
            // fails 100 <= 200 and is dropped.
            requested_time = System.currentTimeMillis();
        }

        @Override
        protected String doInBackground(LatLng... params) {
            String url;
            String response = "";
            try {
                double latitude = params[0].latitude;
                double longitude = params[0].longitude;

                // %f prints six decimals, such as 23.880790 and 120.984455.
                url = String.format("https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=false&language=zh_tw", latitude, longitude);

                HttpPost httpPost = new HttpPost(url);

                HttpParams parameters = new BasicHttpParams();
                HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(parameters, "utf-8");

                HttpClient client = new DefaultHttpClient(parameters);
                HttpResponse httpResponse = client.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                response = EntityUtils.toString(entity, "UTF-8");

            } catch (IOException e) {
            }

            String admin_area = "";
            JSONObject jsonResult = new JSONObject();
            try {

                jsonResult = new JSONObject(response);

                jsonResult.getString("status").equalsIgnoreCase("ok");

                JSONArray jsonResultsArray = jsonResult.getJSONArray("results");

                Log.d(TAG, "jsonResultsArray");

                // Only the first result is read. Every component typed level 1 or level 2
                // overwrites admin_area, so the last matching component in array order wins.
                if (jsonResultsArray.length() > 0) {
                    JSONArray jsonResult0AddressComponents = jsonResultsArray.getJSONObject(0).getJSONArray("address_components");

                    int jsonResult0AddressComponentsLength = jsonResult0AddressComponents.length();
                    for (int i = 0; i < jsonResult0AddressComponentsLength; i++) {
                        JSONObject address_component = jsonResult0AddressComponents.getJSONObject(i);
                        JSONArray types = address_component.getJSONArray("types");
                        int typesLength = types.length();
                        for (int j = 0; j < typesLength; j++) {
                            String type = types.getString(j);
                            if (type.startsWith("administrative_area_level_1")) {
                                admin_area = address_component.getString("long_name");
                                Log.d(TAG, "level1: " + address_component.getString("long_name"));
                            }
                            if (type.startsWith("administrative_area_level_2")) {

                                admin_area = address_component.getString("long_name");
                                Log.d(TAG, "level2: " + address_component.getString("long_name"));
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty name after the web lookup triggers the platform Geocoder with the default
            // locale, asking for one address.
            if ("".equals(admin_area)) {
                Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                List<Address> list;

                try {
                    list = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
                    if (list != null && list.size() > 0 && !"".equals(list.get(0).getAdminArea())) {
                        admin_area = list.get(0).getAdminArea();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
            // Set on the worker thread whether or not a name was found; onBtnMakeSipCallClicked
            // waits for this flag.
            already_Geo = true;
            return admin_area;

        }

        // Once JSON is returned, display the address
        @Override
        protected void onPostExecute(final String addressText) {
            if (is_marker) {
                // Stale results return here without touching any state.
                if (requested_time <= marker_last_request_reverse_geocoding_time) {
                    return;
                } else {
                    marker_last_request_reverse_geocoding_time = requested_time;
                }
            } else {
                if (requested_time <= my_location_last_request_reverse_geocoding_time) {
                    return;
                } else {
                    my_location_last_request_reverse_geocoding_time = requested_time;
                }
            }

            // This assigns the activity's admin_area field, not the local variable from
            // doInBackground.
            admin_area = addressText;

            // An empty name shows the unresolved title, with a toast when online, and clears
            // getGeoInfo so the call button offers the city dialog. It returns before
            // original_location or the located title can be overwritten.
            if (admin_area == null || admin_area.equals("")) {


                if (already_Geo) {

                    setBarTitle("無法解析所在縣市");
                    if (isOnline()) {
                        showToast("無法解析所在縣市\n請直接使用視訊播出", 5);
                    }
                }
                getGeoInfo = false;
                updateServiceStatus();
                return;
            } else {
                getGeoInfo = true;
            }

            if (!is_marker) {
                original_location = addressText;
            }

            // Results for the device's own location change the title only while no manual marker
            // is shown; marker results always change it.
            if (is_marker || !has_marker) {
                // onPostExecute already runs on the main thread, so the runnable executes
                // immediately.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!"".equals(addressText)) {
                            setBarTitle("您位於" + addressText);
                        } else {
                            setBarTitle("無法解析所在縣市");
                            if (isOnline()) {
                                showToast("無法解析所在縣市\n請直接使用視訊播出", 5);
                            }
                        }
                        updateServiceStatus();
                    }
                });
            }

        }
    }

    /**
     * This method returns the city names whose trimmed length is at least 3.
     *
     * @return String[]
     */
    public String[] checkCityNameLength() {

        // Joins qualifying names with commas and splits them back. For example, "AB ", "ABC" and "
        // ABCD" give "ABC" and " ABCD" with original spacing kept; if none qualify, the result is
        // one empty entry.
        String[] city_count;
        String cityMerge = "";
        city_count = SipLib.getInstance().getCityName();
        for (String city : city_count) {
            if (city.trim().length() >= 3) {
                if (!"".equals(cityMerge)) {
                    cityMerge += "," + city;
                } else {
                    cityMerge += city;
                }
            }
        }

        return cityMerge.split(",");
    }


    /**
     * check the Shared preference list whether a city is not supported, and mark it.
     */
    public void checkCityEnable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());

        String code_sip_country;
        for (int i = 0; i < defaultCitys.length; i++) {
            String city = defaultCitys[i];
            // Each name is mapped to a code and looked up as SIP_<code>. Entries with no stored
            // number get a not-supported suffix in place, which the city dialog then shows.
            code_sip_country = "SIP_" + areaCodeMap.get(city);
            if (prefs.getString(code_sip_country, "").equals("")) {
                city = city + "  (暫不支援)";
                defaultCitys[i] = city;
            }
        }
    }


    private class MyLocationSource implements LocationSource {

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            // Each time the map activates the source, pushes one copy of sysLocation keeping only
            // latitude, longitude and accuracy; deactivate has nothing to stop.
            Location mlocation = new Location("MyLocation");

            mlocation.setLatitude(sysLocation.getLatitude());
            mlocation.setLongitude(sysLocation.getLongitude());
            mlocation.setAccuracy(sysLocation.getAccuracy());

            onLocationChangedListener.onLocationChanged(mlocation);
        }

        @Override
        public void deactivate() {
        }
    }


    public class myCountDownTimer extends CountDownTimer {
        public myCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // With neither a fix nor a manual marker after the full countdown, a my-location
            // geocoding task runs on the point 0,0. Its background step sets already_Geo, so the
            // call button stops waiting for a location.
            if (!location_updated && !has_marker) {
                LatLng TAINAN = new LatLng(0, 0);

                ReverseGeocodingTask task = new ReverseGeocodingTask(false);
                task.execute(TAINAN);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // From the second tick on (under 9 000 ms left), with no fix yet, a handed-over
            // location and a ready map, that location is used when online; updateLocation then
            // cancels the timer.
            if (!location_updated && millisUntilFinished < (cDStartTime - 1) * 1000 && sysLocation != null && googleMap != null) {
                if (isOnline()) {
                    source = new MyLocationSource();
                    useSysLocation = true;
                    updateLocation(sysLocation);
                }
            }
            // Call out toast when long time couldn't get internet network.
            if (millisUntilFinished < (cDStartTime - 1) * 1000 && !isOnline() && !showOnlineToast) {
                showToast("目前沒有網路連線\n請確定您的網路狀況\n或使用內建電話報案", 5);
                showOnlineToast = true;
            } else if (millisUntilFinished < (cDStartTime - 1) * 1000 && !lms.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsDialogShow) {
                showGpsDialog();
            }
        }
    }

    /**
     * receive broadcast what status was changed by system service
     * when no network , and then has network.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change re-evaluates the status; the area name is not geocoded
            // again.
            updateServiceStatus();
        }
    }

    /**
     * Runs System.gc() in the background while the flag is set, then logs heap usage.
     */
    private void systemGCtask() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Loops only while the flag is true, and every lifecycle method shown sets it
                // false.
                while (getDoSystemGc()) {
                    System.gc();
                }

                logHeap();
                System.out.println("system.gc done...");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }

        };
        task.execute();
    }

    /**
     * Set flag to tell system gc thread to continue / stop
     *
     * @param flag
     */
    private void setDoSystemGc(boolean flag) {
        this.doSystemGc = flag;
    }

    /**
     * @return true to if system gc thread should continue / stop
     */
    private boolean getDoSystemGc() {
        return this.doSystemGc;
    }

    public void logHeap() {
        // Byte counts are divided by 1 048 576 for megabytes and printed with exactly two
        // decimals; for example, 5 242 880 bytes shows as 5.00.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / (new Double(1024 * 1024));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("tag", "debug. =================================");
        Log.d("tag", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        Log.d("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map first makes the second initGoogleMap call skip the request branch and
        // run the configuration.
        this.googleMap = googleMap;
        initGoogleMap();
    }
}
