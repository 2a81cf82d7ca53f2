/*
 * Shows police and other law-enforcement stations for a chosen city and town, both as markers on a
 * Google map and as a list, with a panel of two spinners for picking the area. onCreate checks the
 * GPS provider and the fine-location permission and offers settings shortcuts. It then reads a
 * last known device location, reverse-geocodes it to set the static NOW_CITY, and builds the city
 * and town spinners from JSLocalDataDownloadManger data. Station data is fetched for cityNm, and
 * for townNm once a town is picked, and turned into PoliceStationObject items for
 * UnitedPoliceWhereListAdapter and for map markers. The map arrives later through onMapReady, so
 * marker code checks googleMap first and onMapReady draws the starting city's stations itself; the
 * area fields, the parallel name/code arrays and NOW_CITY are shared by the spinner, button,
 * geocoder and activity-result paths.
 */
package tw.gov.prisalin.callservice.activities;

import utility.dataprocess.AddressLookup;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prisalin.towing.TowingFieldData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import npa.as.util.BGService;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementDataObject;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementObject;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementTownObject;

import utility.UniteSelectItemActivity;
import utility.adapter.PoliceWhereSpinnerTownAdapter;
import utility.adapter.UnitedPoliceWhereListAdapter;
import utility.jsondatadownloader.JSLocalDataDownloadManger;
import utility.object.PoliceStationObject;

/**
 * Acts as its own map, Play services client and LocationListener callback. Every location and
 * connection callback below has an empty body, so fixes pushed to it are ignored and the screen
 * works from last known locations and from the values other classes hold.
 */
public class UnitedPoliceWhereActivity extends BaseActivity implements
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    /**
     * Station list shown in list mode; its adapter is replaced wholesale each time a new city or
     * town is loaded.
     */
    ListView list;
    /**
     * Null until onMapReady stores it; marker-drawing code checks it before drawing.
     */
    private GoogleMap googleMap;
    LocationManager  locationManager ;
    /**
     * Last known fix found by getCity's provider fallback; when it stays null, no geocode lookup
     * runs.
     */
    private Location mostRecentLocation = null;
    private String bestProvider = LocationManager.GPS_PROVIDER;
    boolean isEnabled = false;
    /**
     * Static, so the detected city carries over into later instances of this screen. It starts as
     * Taipei City and is overwritten by getCity's geocoder result, spelled with '臺', the form
     * getCity normalizes to.
     */
    public static String NOW_CITY = "臺北市";
    /**
     * Static copy of the latest reverse-geocode result from getCity; null until one arrives.
     */
    private static List<Address> addresses = null;
    private PoliceWhereSpinnerTownAdapter townAdapter, cityAdapter;
    /**
     * Parallel arrays: index i of a name array and of its code array describe the same city or
     * town, and spinner positions index straight into them, so each pair is rebuilt together.
     */
    private String[] aryPoliceCityNm = null;
    private String[] aryPoliceCityCd = null;
    private String[] aryPoliceTownNm = null;
    private String[] aryPoliceTownCd = null;
    public static TowingFieldData fData;
    String json = "";
    private Spinner policeSelectSpinner, policeSelectTownSpinner;
    private Button policeSelectClickButton;
    private TextView policeSelectTextView;
    private LinearLayout policeSelectView;
    LocationListener locationListener;


    /**
     * Postal code of the device location, set asynchronously by _initZipCode. It falls back to
     * defaultZipCd when the geocoder returns no address or when loading station data throws
     * IOException.
     */
    private String zipCd = "";
    private String defaultZipCd = "100";
    /**
     * The area whose stations are shown. It is set from NOW_CITY by getCityListSpinner, from the
     * spinners by the confirm button, or from the picker result in onActivityResult.
     */
    private String cityNm = "";
    private String cityCd = "";
    private String townNm = "";
    private String townCd = "";
    /**
     * Location used for the postal-code lookup: NpaCallActivity.locationB when that is set, else
     * the coarse provider's last known fix.
     */
    private Location myLocation;
    /**
     * Set from NpaCallActivity.locationB by initialMap when Play services are available.
     * onMapReady centers the camera on it before resetMapCenter tries for a fresher fix.
     */
    private Location sysLocation;
    private LocationManager locationMgr;
    private Geocoder taxigeocoder;

    private static final int LOCATION_REQUEST_CODE = 101;
    private static Activity instance = null;
    /**
     * Map fragment. The two tab buttons show and hide it rather than replacing it, so the map and
     * its markers survive switching modes.
     */
    SupportMapFragment fm;

    /**
     * Created once in onCreate, then connected in onStart and disconnected in onStop; its
     * connection callbacks are empty.
     */
    private GoogleApiClient googleApiClient;
    private LocationManager lms;

    /**
     * Re-centers the camera on the device each time the screen comes back, but only once the map
     * exists; on first start onMapReady does this instead. Any exception is printed and ignored,
     * so a location failure does not stop the resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(this.googleMap!=null){
                resetMapCenter();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unregisters this activity from the location updates that resetMapCenter and getCity
     * registered, since both pass this same object as the listener. onResume registers again
     * through resetMapCenter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Finds a device location in up to three tries and moves the camera to it at zoom 15. It
     * starts from BGService.getLocation, but once an enabled fine-accuracy provider exists, that
     * provider's last known fix replaces the value, even when the fix is null. A null result falls
     * back to the network provider, then to asking for the best provider again. If a provider
     * exists but neither location permission is granted, it returns without moving the camera.
     */
    private void resetMapCenter(){
        Location loc = BGService.getLocation(thisActivity);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Passing true limits the choice to enabled providers, so null means no enabled provider
        // was found.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            if(ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // get last known location from provider
            locationManager.requestLocationUpdates(provider, 2000, 0, (LocationListener) thisActivity);
            loc = locationManager.getLastKnownLocation(provider);
        }
        if (loc == null) {
            // The network fallback uses its own rates: a one-second interval and a one-metre
            // minimum distance, against two seconds and zero metres for the provider above.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, (LocationListener) thisActivity);
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (loc == null) {
            // Asks for the best provider a second time, so a provider enabled since the first
            // query is picked up here.
            provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                locationManager.requestLocationUpdates(provider, 2000, 0, (LocationListener) thisActivity);
                loc = locationManager.getLastKnownLocation(provider);
            }
        }
        if(loc!=null) {
            LatLng myPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
            CameraPosition.Builder cpb = new CameraPosition.Builder();
            cpb.target(myPoint);
            // moveCamera jumps to the point at the current zoom, then animateCamera eases to the
            // same target at zoom 15, as built by the CameraPosition.Builder.
            cpb.zoom(15);
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(myPoint));
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cpb.build()));
        }
    }

    /**
     * Builds the screen in a fixed order: title bar, location warning dialog, map request, view
     * lookups, city detection and spinners, list and map state, then listeners and the Play
     * services client. requestWindowFeature must run before setContentView, so the custom title is
     * requested first and its layout is applied only when the feature was granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean titleBarExists = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_united_police_where);

        if(titleBarExists) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        // get service
        // 1. check GPS
        // 2. check permission
        // 3. prompt dialog
        LocationManager locationService = (LocationManager)this.getSystemService(LOCATION_SERVICE);
        // The two checks below build the dialog title. warningCode then records which checks
        // failed: 1 for the permission only, 2 for GPS only, 3 for both.
        String warning = "";
        int warningCode = 0;
        boolean locationServiceOfNPA = true;
        if( locationServiceOfNPA &&
                !locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            warning += "定位服務";
            locationServiceOfNPA = false;
        }

        boolean accessFineLocationOfNPA = true;

        if( accessFineLocationOfNPA &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
            warning += "背景存取位置權限";
            accessFineLocationOfNPA = false;
        }

        // merge 2 messages into 1
        if( warning.length()==0 ) {
            warningCode = 0;
        } else if( accessFineLocationOfNPA && !locationServiceOfNPA ) {
            warning = "請開啟" + warning;
            warningCode = 2;
        } else if( !accessFineLocationOfNPA && locationServiceOfNPA ) {
            warning = "請開啟" + warning;
            warningCode = 1;
        } else {
            // When both are missing, the message is rebuilt whole so the two parts are joined by
            // '及'.
            warning = "請開啟"+"定位服務"+"及"+"背景存取位置權限";
            warningCode = 3;
        }

        // No dialog appears when both checks pass, because warning is still empty.
        if( warning.length() != 0 ) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(warning);
            if( warningCode == 0 ) {
                alert.setPositiveButton("確定", null);
            } else if( warningCode == 1 ) {
                // Opens this app's details page in system settings, where the location permission
                // can be granted; the package URI selects the app.
                alert.setPositiveButton("前往權限", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        final Intent permissionIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", UnitedPoliceWhereActivity.this.getPackageName(), null));
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        UnitedPoliceWhereActivity.this.startActivity(permissionIntent);
                        dialogInterface.dismiss();
                    }});
                alert.setNegativeButton("取消", null);
            } else  if( warningCode == 2 ) {
                alert.setPositiveButton("前往定位", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // Opens the system location settings and shows a short toast asking the
                        // user to turn on GPS.
                        final Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        UnitedPoliceWhereActivity.this.startActivity(locationIntent);
                        Toast.makeText(UnitedPoliceWhereActivity.this, "請開啟GPS衛星定位", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    }});
                alert.setNegativeButton("取消", null);
            } else {
                alert.setPositiveButton("前往定位", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        final Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        UnitedPoliceWhereActivity.this.startActivity(locationIntent);
                        Toast.makeText(UnitedPoliceWhereActivity.this, "請開啟GPS衛星定位", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    }});
                // With both missing, the neutral button covers the permission path while the
                // positive button covers GPS.
                alert.setNeutralButton("前往權限", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        final Intent permissionIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", UnitedPoliceWhereActivity.this.getPackageName(), null));
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        UnitedPoliceWhereActivity.this.startActivity(permissionIntent);
                        dialogInterface.dismiss();
                    }});
                alert.setNegativeButton("取消", null);
            }

            AlertDialog dialog = alert.create();
            dialog.show();
        }

        list = (ListView) findViewById(R.id.unite_police_listView);
        fm = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.unite_police_mapView);
        // getMapAsync hands the map to onMapReady; until then googleMap stays null.
        fm.getMapAsync(this);

        Button mapItem = (Button) findViewById(R.id.unite_police_item);
        Button listItem = (Button) findViewById(R.id.unite_police_list_item);
        policeSelectTextView = (TextView) findViewById(R.id.police_select_textview);
        policeSelectView = (LinearLayout) findViewById(R.id.police_view_content);
        policeSelectSpinner = (Spinner) findViewById(R.id.police_select_spinner);
        policeSelectTownSpinner = (Spinner) findViewById(R.id.police_select_town_spinner);
        policeSelectClickButton = (Button) findViewById(R.id.police_select_conform_btn);
        // The order matters. getCity sets NOW_CITY from the device location once its lookup
        // returns, and then builds what follows again. getCityListSpinner builds the city arrays
        // and picks cityNm from NOW_CITY, and getTownListSpinner needs those arrays to choose the
        // starting city and its towns.
        getCity();
        getCityListSpinner();
        getTownListSpinner();

        // initialList reads cityNm, which getCityListSpinner has just set, to load the first
        // station list. initialMap stores sysLocation, which onMapReady reads to center the
        // camera.
        initialList();
        initialMap();
        // resetMapCenter and the info window adapter use thisActivity, so it must be set before
        // either runs.
        thisActivity = this;

        policeSelectClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the spinner picks into the shared area fields and reloads only the list;
                // map markers are left as they were. Both spinner positions index the parallel
                // arrays, and an index error is caught and printed.
                if (aryPoliceCityNm != null) {
                    try {
                        cityNm = aryPoliceCityNm[policeSelectSpinner.getSelectedItemPosition()];
                        cityCd = aryPoliceCityCd[policeSelectSpinner.getSelectedItemPosition()];
                        townNm = aryPoliceTownNm[policeSelectTownSpinner.getSelectedItemPosition()];
                        townCd = aryPoliceTownCd[policeSelectTownSpinner.getSelectedItemPosition()];

                        JSLawEnforcementDataObject[] policeObj = JSLocalDataDownloadManger.getInstance().getLawEnforcementData(cityNm, townNm);
                        Resources resources = getResources();
                        ArrayList<PoliceStationObject> poliveArray = new ArrayList<>();
                        for (int i = 0; i < policeObj.length; i++) {
                            poliveArray.add(new PoliceStationObject(policeObj[i]));
                        }
                        final UnitedPoliceWhereListAdapter adapter = new UnitedPoliceWhereListAdapter(UnitedPoliceWhereActivity.this, poliveArray, resources);
                        list.setAdapter(adapter);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Picking a city rebuilds the town arrays and the town spinner for it, which keeps town
        // positions in step with aryPoliceTownNm.
        policeSelectSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                UnitedPoliceWhereActivity.this.getTownListByIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // A town pick takes effect only when the confirm button is pressed.
        policeSelectTownSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Map mode: shows the map fragment and hides the area panel, then swaps the two tab
        // buttons' colors so the active one is filled blue with white text.
        mapItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(fm).commit();
                policeSelectView.setVisibility(View.GONE);

                mapItem.setBackgroundColor(Color.parseColor("#007AFF"));
                mapItem.setTextColor(Color.parseColor("#FFFFFF"));
                listItem.setBackgroundColor(Color.parseColor("#FFFFFF"));
                listItem.setTextColor(Color.parseColor("#007AFF"));

            }
        });

        // List mode: hides the map fragment and shows the area panel; the button colors are the
        // mirror image of map mode.
        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(fm).commit();
                policeSelectView.setVisibility(View.VISIBLE);

                mapItem.setBackgroundColor(Color.parseColor("#FFFFFF"));
                mapItem.setTextColor(Color.parseColor("#007AFF"));
                listItem.setBackgroundColor(Color.parseColor("#007AFF"));
                listItem.setTextColor(Color.parseColor("#FFFFFF"));

            }
        });

        // Built only when absent; onStart connects it right after onCreate.
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
    }

    /**
     * Loads the towns of the city at position in aryPoliceCityCd into the town arrays and the town
     * spinner, starting on the first town, and shows the picked city in the header text. It does
     * nothing until getCityListSpinner has filled the city arrays.
     */
    public void getTownListByIndex(int position) {
        if (aryPoliceCityCd != null) {

            for (int i = 0; i < aryPoliceCityCd.length; i++) {
                NOW_CITY.equals(aryPoliceCityNm[i]);
            }

            policeSelectTextView.setText("目前選擇縣市:" + aryPoliceCityNm[position]);
            // Screen width in pixels is passed to the spinner adapter.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            try {
                JSLawEnforcementTownObject[] town = JSLocalDataDownloadManger.getInstance().getLawEnforcementTownList(aryPoliceCityCd[position]);
                aryPoliceTownNm = new String[town.length];
                aryPoliceTownCd = new String[town.length];
                for (int i = 0; i < town.length; i++) {
                    JSLawEnforcementTownObject towns = town[i];
                    aryPoliceTownCd[i] = towns.towncode;
                    aryPoliceTownNm[i] = towns.townname;

                }
                if (aryPoliceTownNm.length != 0) {
                    townAdapter = new PoliceWhereSpinnerTownAdapter(
                            this,
                            R.layout.towing_spinner_town_layout, aryPoliceTownNm,
                            width);
                    policeSelectTownSpinner.setAdapter(townAdapter);
                    townAdapter.notifyDataSetChanged();
                    policeSelectTownSpinner.setSelection(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs with onStop, so the client is connected only between start and stop.
     */
    @Override
    public void onStart(){
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    public void onStop(){
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * Sets the starting list and markers for cityNm. It checks Play services first: when they are
     * missing it shows the error dialog with request code 10, and otherwise it takes myLocation
     * from NpaCallActivity.locationB. It then sets up the title bar and starts the postal-code
     * lookup.
     */
    private void initialList() {
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (available != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(available, this, 10).show();
        } else {
            myLocation = NpaCallActivity.locationB;
        }

        locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        _initControls();
        instance = this;

        try {
            _initZipCode();
            // Passes null as the town, unlike the confirm button, which passes the picked town.
            JSLawEnforcementDataObject[] policeObj = JSLocalDataDownloadManger.getInstance().getLawEnforcementData(cityNm, null);
            ArrayList<PoliceStationObject> poliveArray = new ArrayList<>();
            for (int i = 0; i < policeObj.length; i++) {
                poliveArray.add(new PoliceStationObject(policeObj[i]));
            }
            final UnitedPoliceWhereListAdapter adapter = new UnitedPoliceWhereListAdapter(this, poliveArray, getResources());
            list.setAdapter(adapter);

            Iterator<PoliceStationObject> itrBuilding = poliveArray.iterator();
            while (itrBuilding.hasNext()) {
                PoliceStationObject p = itrBuilding.next();
                // A station without both coordinates stays in the list but gets no marker.
                if(p.latitude!=null && p.longitude!=null ) {
                    LatLng stationPosition = new LatLng(p.latitude, p.longitude);
                    // Markers are drawn here only if onMapReady has already stored the map;
                    // otherwise onMapReady draws the city's stations itself.
                    if(googleMap != null) {
                        googleMap.addMarker(new MarkerOptions()
                                .position(stationPosition)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.police_station_pin))
                                .title(p.name));
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // An IOException here comes from the station data load, since _initZipCode catches its
            // own errors; zipCd then falls back to defaultZipCd.
            zipCd = defaultZipCd;
        }
    }

    /**
     * Reloads the list and markers for cityNm and townNm. It only adds markers, so its callers,
     * getCity's callback and onActivityResult, clear the map first so the old area's pins do not
     * stay. Marker titles here carry only the name, while onMapReady's titles also carry the
     * address.
     */
    private void updateList() {
        try {
            JSLawEnforcementDataObject[] policeObj = JSLocalDataDownloadManger.getInstance().getLawEnforcementData(cityNm, townNm);
            ArrayList<PoliceStationObject> poliveArray = new ArrayList<>();
            for (int i = 0; i < policeObj.length; i++) {
                poliveArray.add(new PoliceStationObject(policeObj[i]));
            }
            final UnitedPoliceWhereListAdapter adapter = new UnitedPoliceWhereListAdapter(this, poliveArray, getResources());
            list.setAdapter(adapter);

            Iterator<PoliceStationObject> itrBuilding = poliveArray.iterator();
            while (itrBuilding.hasNext()) {
                PoliceStationObject p = itrBuilding.next();
                if(p.latitude!=null && p.longitude!=null ) {
                    LatLng stationPosition = new LatLng(p.latitude, p.longitude);
                    if(googleMap != null) {
                        googleMap.addMarker(new MarkerOptions()
                                .position(stationPosition)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.police_station_pin))
                                .title(p.name));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the postal code of the device location and stores it in zipCd when the geocoder
     * answers. It returns without a lookup when there is no shared location and no location
     * permission is granted. Every exception is caught and printed here, so none reaches the
     * caller.
     */
    private void _initZipCode() throws IOException {
        try {
            if (NpaCallActivity.locationB != null) {
                myLocation = NpaCallActivity.locationB;
            } else {
                Criteria criteria = new Criteria();
                // Coarse accuracy is used here, where the other location lookups ask for fine.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                String provider = locationMgr.getBestProvider(criteria, true);

                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                myLocation = locationMgr.getLastKnownLocation(provider);
            }

            final Geocoder gcd = new Geocoder(this, Locale.getDefault());
            final double latitude = this.myLocation.getLatitude();
            final double longitude = this.myLocation.getLongitude();
            // The lookup may use the network, so it runs off the main thread.
            new AddressLookup(gcd, latitude, longitude) {
                @Override
                protected void onPostExecute(List<Address> addresses) {
                    try {
                        // Example: a first address with postal code 110 gives zipCd 110, while an
                        // empty list gives defaultZipCd, 100.
                        if (addresses.size() > 0) {
                            zipCd = addresses.get(0).getPostalCode();
                        }else{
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
     * Keeps a LocationManager in lms. When Play services are available it copies
     * NpaCallActivity.locationB into sysLocation for onMapReady's first camera move; otherwise it
     * shows the same error dialog as initialList.
     */
    private void initialMap() {

        lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (available != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(available, this, 10).show();
        } else {
            sysLocation = NpaCallActivity.locationB;
        }
    }

    /**
     * Sets up the title bar through BaseActivity helpers: the left button goes back to
     * NpaCallActivity, and the right search button is wired but hidden.
     */
    private void _initControls() {
        this.setBarTitle("執法機關");
        setLeftButton(R.string.last_page, NpaCallActivity.class);
        setRightButton(R.string.pbs_search, this._OnBtnRightClick);
        setRightButtonHidden(true);
    }

    /**
     * Opens the city and town picker with request code 1, passing this class's name under the
     * "Activity" extra. onActivityResult checks for code 1 before reading the picked names and
     * codes.
     */
    private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(UnitedPoliceWhereActivity.this, UniteSelectItemActivity.class);
            i.putExtra("Activity", "UnitedPoliceWhereActivity");
            startActivityForResult(i, 1);
        }
    };

    /**
     * Finds a device location with the same three-step fallback as resetMapCenter, recording each
     * tried provider's enabled state in isEnabled, then reverse-geocodes it to update NOW_CITY.
     * The lookup result arrives after onCreate has built the screen from the old NOW_CITY, so the
     * callback rebuilds the spinners, the list and the markers only when the city changed. Without
     * a location, no lookup runs and NOW_CITY keeps its value.
     */
    private void getCity() {
        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            String bestProvider = locationManager.getBestProvider(criteria, true);

            if (bestProvider != null) {
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.requestLocationUpdates(bestProvider, 2000, 0, this);
                isEnabled = locationManager.isProviderEnabled(bestProvider);
                mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
            }

            /* If unable to use GPS to get current location */
            if (mostRecentLocation == null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
                isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            }

            if (mostRecentLocation == null) {

                bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    locationManager.requestLocationUpdates(bestProvider, 2000, 0, this);
                    isEnabled = locationManager.isProviderEnabled(bestProvider);
                    mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }

            final Geocoder gcd = new Geocoder(this, Locale.getDefault());
            if (mostRecentLocation != null) {
                final double latitude = mostRecentLocation.getLatitude();
                final double longitude = mostRecentLocation.getLongitude();
                // NOW_CITY as it was when the lookup started, which is the city the spinners were
                // built for; the callback compares the new city against it.
                final String shownCity = NOW_CITY;
                // The lookup may use the network, so it runs off the main thread.
                new AddressLookup(gcd, latitude, longitude) {
                    @Override
                    protected void onPostExecute(List<Address> result) {
                        addresses = result;
                        try {
                            // With no result, addresses is null here and the catch keeps NOW_CITY.
                            if (!addresses.isEmpty()) {
                                // The admin area becomes the city, with every '台' replaced by '臺',
                                // so '台中市' becomes '臺中市'. A result of '臺灣省' names the province
                                // rather than a city, so it falls back to Taipei City.
                                NOW_CITY = addresses.get(0).getAdminArea().replaceAll("台", "臺");
                                if (addresses.get(0).getAdminArea().replaceAll("台", "臺").equals("臺灣省")) {
                                    NOW_CITY = "臺北市";
                                }

                                policeSelectTextView.setText("目前選擇縣市:" + NOW_CITY);
                                // onCreate built the spinners, the list and the markers before the
                                // city came, so they are built again for a new one.
                                if (!NOW_CITY.equals(shownCity)) {
                                    getCityListSpinner();
                                    getTownListSpinner();
                                    if (googleMap != null) {
                                        googleMap.clear();
                                    }
                                    // updateList reads cityNm, which getCityListSpinner has just
                                    // reset from the new NOW_CITY.
                                    updateList();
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

    /**
     * Fills the parallel city arrays from the enforcement list and sets cityNm to a city name
     * contained in NOW_CITY. With several matches the last one wins, and with none cityNm keeps
     * its earlier value. It only builds data: getTownListSpinner sets the city spinner's adapter.
     */
    private void getCityListSpinner() {
            try {
                JSLawEnforcementObject[] city = JSLocalDataDownloadManger.getInstance().getLawEnforcementList();
                aryPoliceCityCd = new String[city.length];
                aryPoliceCityNm = new String[city.length];

                for (int i = 0; i < city.length; i++) {
                    JSLawEnforcementObject lawObject = city[i];
                    aryPoliceCityCd[i] = lawObject.citycode;
                    aryPoliceCityNm[i] = lawObject.cityname;
                    // Matching uses contains: NOW_CITY '臺北市' matches a city named '臺北市', and would
                    // also match a shorter name found inside it. getTownListSpinner uses equals
                    // instead.
                    if(NOW_CITY.contains(lawObject.cityname)){
                        cityNm = lawObject.cityname;
                    }
                }

                Log.d("", "aryPoliceCityNm = " + aryPoliceCityNm);

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Picks the city equal to NOW_CITY, or index 0 if none matches, and loads its towns into the
     * town arrays. It then sets both spinner adapters, selecting that city and its first town. It
     * needs the city arrays from getCityListSpinner and does nothing before they exist.
     */
    private void getTownListSpinner() {
        try {
            if (aryPoliceCityCd != null) {
                int dropPosition = 0;

                for (int i = 0; i < aryPoliceCityCd.length; i++) {
                    // Exact match: with NOW_CITY '臺中市' stored at index 5, dropPosition becomes 5,
                    // so the town query, the spinner selection and the header text all use index
                    // 5.
                    if (NOW_CITY.equals(aryPoliceCityNm[i])) {
                        dropPosition = i;
                    }
                }
                JSLawEnforcementTownObject[] town = JSLocalDataDownloadManger.getInstance().getLawEnforcementTownList(aryPoliceCityCd[dropPosition]);
                aryPoliceTownNm = new String[town.length];
                aryPoliceTownCd = new String[town.length];
                for (int i = 0; i < town.length; i++) {
                    JSLawEnforcementTownObject towns = town[i];
                    aryPoliceTownCd[i] = towns.towncode;
                    aryPoliceTownNm[i] = towns.townname;

                }

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                Log.d("", "aryPoliceCityNm = " + aryPoliceCityNm);
                if (aryPoliceCityNm.length != 0) {
                    cityAdapter = new PoliceWhereSpinnerTownAdapter(
                            this,
                            R.layout.towing_spinner_town_layout, aryPoliceCityNm,
                            width);
                    policeSelectSpinner.setAdapter(cityAdapter);
                    cityAdapter.notifyDataSetChanged();
                    policeSelectSpinner.setSelection(dropPosition);
                    policeSelectTextView.setText("目前選擇縣市:" + aryPoliceCityNm[dropPosition]);
                }

                if (aryPoliceTownNm.length != 0) {
                    townAdapter = new PoliceWhereSpinnerTownAdapter(
                            this,
                            R.layout.towing_spinner_town_layout, aryPoliceTownNm,
                            width);
                    policeSelectTownSpinner.setAdapter(townAdapter);
                    townAdapter.notifyDataSetChanged();
                    policeSelectTownSpinner.setSelection(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three Play services client callbacks are empty, so connecting the client changes nothing
     * on screen.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stores the map, draws markers for cityNm's stations, then sets the camera. Without any
     * location permission it shows the fixed taiwanCentre point at zoom 7 and returns, skipping
     * the my-location layer and the custom info windows. With permission it turns on the
     * my-location layer, installs the info window adapter, centers on sysLocation at zoom 15 if
     * set, and then lets resetMapCenter move to a fresher fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        JSLawEnforcementDataObject[] policeObj = null;
        try {
            if(cityNm == null)
                policeObj = JSLocalDataDownloadManger.getInstance().getLawEnforcementData("臺北市", null);
            else
                policeObj = JSLocalDataDownloadManger.getInstance().getLawEnforcementData(cityNm, null);
            ArrayList<PoliceStationObject> poliveArray = new ArrayList<>();
            for (int i = 0; i < policeObj.length; i++) {
                poliveArray.add(new PoliceStationObject(policeObj[i]));
            }
            Iterator<PoliceStationObject> itrBuilding = poliveArray.iterator();
            while (itrBuilding.hasNext()) {
                PoliceStationObject police = itrBuilding.next();
                if(police.latitude!=null && police.longitude!=null ) {
                    LatLng stationPosition = new LatLng(police.latitude, police.longitude);
                    if (googleMap != null) {
                        googleMap.addMarker(new MarkerOptions()
                                .position(stationPosition)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.police_station_pin))
                                .title(police.name + "\n" + police.address));
                    }
                }
            }

            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LatLng taiwanCentre = new LatLng(23.909481, 120.980436);
                CameraUpdate update = CameraUpdateFactory.newLatLng(taiwanCentre);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(7);
                this.googleMap.moveCamera(update);
                this.googleMap.animateCamera(zoom);
                return;
            }
            this.googleMap.setMyLocationEnabled(true);
            GoogleMap.InfoWindowAdapter infomationWindows = new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    // Builds a new vertical layout each time a window opens, with a bold, centered
                    // black title above a gray snippet.
                    LinearLayout layoutMain = new LinearLayout(thisActivity);
                    layoutMain.setOrientation(LinearLayout.VERTICAL);

                    TextView title = new TextView(thisActivity);
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(arg0.getTitle());
                    title.setSingleLine(false);

                    TextView snippet = new TextView(thisActivity);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(arg0.getSnippet());

                    layoutMain.addView(title);
                    layoutMain.addView(snippet);
                    return layoutMain;

                }
            };
            this.googleMap.setInfoWindowAdapter(infomationWindows);

            if(sysLocation!=null) {
                LatLng devicePosition = new LatLng(sysLocation.getLatitude(), sysLocation.getLongitude());
                CameraUpdate update = CameraUpdateFactory.newLatLng(devicePosition);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                this.googleMap.moveCamera(update);
                this.googleMap.animateCamera(zoom);
            }

            // Runs after the sysLocation move, so whenever it finds a location, its position is
            // where the camera ends up.
            resetMapCenter();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the city and town picked in UniteSelectItemActivity under request code 1 and stores
     * their names and codes in the shared fields. It then clears all markers and reloads the list
     * and the map for the new area. Other request codes and cancelled picks change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK){

                String cityPoliceName = data.getStringExtra("cityPoliceNm");
                String cityPoliceCode = data.getStringExtra("cityPoliceCd");
                String townPoliceNames = data.getStringExtra("townPoliceNm");
                String townPoliceCodes = data.getStringExtra("townPoliceCd");

                this.cityNm = cityPoliceName;
                this.cityCd = cityPoliceCode;
                this.townNm = townPoliceNames;
                this.townCd = townPoliceCodes;

                googleMap.clear();
                updateList();

        }
    }

    /**
     * Empty: fixes from the registered updates arrive here but are not used.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Provider status and on/off notices are ignored in the same way.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
