/*
 * Shows one tow-field location on a Google Map as a marker titled with its address, taken from the
 * intent extras "Addr", "Longitude" and "Latitude". It also feeds a stored device fix,
 * NpaCallActivity.locationB, into the map's my-location layer through a custom LocationSource.
 * onCreate reads the extras, requests the map asynchronously, sets the title bar and starts a
 * 10-second countdown. onMapReady configures the map once it arrives. Each tick after the first
 * checks for a stored fix, a network and the map, then installs the source. location_updated makes
 * that happen at most once, and onDestroy cancels the timer.
 */
package utility.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class UnitedTowFieldMapActivity extends BaseActivity implements OnMapReadyCallback {

    private String camAddr = "";
    /**
     * Target coordinates from the extras. Bundle.getDouble yields 0.0 when a key is absent.
     */
    private double camLongitude = 0;
    private double camLatitude = 0;

    private GoogleMap googleMap;
    /**
     * Snapshot of NpaCallActivity.locationB taken in onCreate. It may be null, which the timer
     * checks before using it.
     */
    private Location sysLocation;
    /**
     * Created by the timer only once all conditions hold, then handed to the map by
     * setSysLocation.
     */
    private MyLocationSource source;
    /**
     * Flipped to true on the first successful tick, so the source is installed only once and later
     * ticks do nothing.
     */
    private boolean location_updated = false;
    private CountDownTimer countDownTimer;
    /**
     * Both values are in seconds and are multiplied by 1000 in onCreate, giving a 10000 ms
     * countdown with 1000 ms ticks.
     */
    private long cDStartTime = 10;
    private long cDInterval = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        boolean parant = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.united_tow_map_activity_uiview);
        if (parant)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        // The launching intent must carry extras, because getExtras returns null when there are
        // none and the next line dereferences the bundle.
        Bundle bundle = getIntent().getExtras();
        this.camAddr = bundle.getString("Addr");
        this.camLongitude = bundle.getDouble("Longitude");
        this.camLatitude = bundle.getDouble("Latitude");
        
        this.sysLocation = NpaCallActivity.locationB;
        this.initGoogleMap();
        this._initControls();
        // The timer starts right after the async map request, so early ticks can run before
        // onMapReady. That is why each tick checks googleMap for null.
        this.countDownTimer = new myCountDownTimer(this.cDStartTime * 1000, this.cDInterval * 1000).start();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here stops pending ticks from touching the map after the activity is gone.
        if (this.countDownTimer != null)
        {
            this.countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void _initControls()
    {
        setBarTitle(R.string.map_title);
        setLeftButton(R.string.back_last_page, UnitedTowFieldActivity.class);
        setRightButton(0, UnitedTowFieldActivity.class);
    }

    private void initGoogleMap()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapViewbyarea);
        // getMapAsync delivers the map later to onMapReady on the main thread.
        mapFragment.getMapAsync(this);
    }

    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check counts
        // that case as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    private void updateLocation(Location pLocation)
    {

        // Only the first call does anything. It cancels the remaining ticks and installs the
        // location source.
        if (this.location_updated == false)
        {
            this.location_updated = true;
            this.countDownTimer.cancel();
            this.setSysLocation();

        }

    }


    private void setSysLocation()
    {
        // Once the my-location layer is enabled, the map calls activate on this source, which
        // pushes the stored fix a single time.
        this.googleMap.setLocationSource(this.source);
    }

    @Override
    public void onMapReady(GoogleMap pGoogleMap)
    {

        this.googleMap = pGoogleMap;

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings settings = this.googleMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setRotateGesturesEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);

        // Without fine or coarse location permission, the method returns here. Then the
        // my-location layer, the marker, the camera move and the custom info window are all
        // skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);

        LatLng selectplace = new LatLng(this.camLatitude, this.camLongitude);
        // showInfoWindow opens the marker's address bubble immediately, without waiting for a tap.
        googleMap.addMarker(new MarkerOptions().position(selectplace)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.towing_actbar_icon_small))
                        .title(this.camAddr)
        ).showInfoWindow();
        // moveCamera jumps to the spot at once, and the animation below then zooms to level 14 on
        // the same target.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(selectplace));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(this.camLatitude, this.camLongitude))
                // Sets the center of the map to the selected place
                .zoom(14)               // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location arg0) {
            }
        });

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default bubble frame and uses getInfoContents for its
                // inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(UnitedTowFieldMapActivity.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(UnitedTowFieldMapActivity.this);
                title.setTextColor(Color.BLUE);
                title.setGravity(Gravity.LEFT);
                title.setTypeface(null, Typeface.BOLD);
                // A fixed width of 600 px and up to 4 lines let long addresses wrap inside the
                // bubble.
                title.setWidth(600);
                title.setTextSize(16);
                title.setText(marker.getTitle());
                title.setMaxLines(4);

                info.addView(title);

                return info;
            }
        });
    }

    /**
     * Reports one fixed location copied from sysLocation when activated and never sends later
     * updates. deactivate has nothing to release.
     */
    private class MyLocationSource implements LocationSource
    {
        MyLocationSource()
        {
        }

        @Override
        public void activate(OnLocationChangedListener pListener)
        {
            String provider = "MyLocation";

            // Only latitude, longitude and accuracy are copied. The provider string is just a
            // label on the new Location.
            Location myLocation = new Location(provider);
            myLocation.setLatitude(UnitedTowFieldMapActivity.this.sysLocation.getLatitude());
            myLocation.setLongitude(UnitedTowFieldMapActivity.this.sysLocation.getLongitude());
            myLocation.setAccuracy(UnitedTowFieldMapActivity.this.sysLocation.getAccuracy());

            pListener.onLocationChanged(myLocation);
        }

        @Override
        public void deactivate() {
        }
    }

    /**
     * onFinish is empty, so running out the countdown leaves the map without a stored fix.
     */
    public class myCountDownTimer extends CountDownTimer
    {
        public myCountDownTimer(long millisInFuture,long countDownInterval)
        {
            super(millisInFuture, countDownInterval);

        }
        @Override
        public void onFinish()
        {

        }
        @Override
        public void onTick(long millisUntilFinished)
        {
            if (UnitedTowFieldMapActivity.this.location_updated == true)
            {

            } else if (millisUntilFinished < (UnitedTowFieldMapActivity.this.cDStartTime - 1) * 1000) {
                // The threshold is (10 - 1) * 1000 = 9000 ms, so the tick at about 10000 ms
                // remaining is skipped. Each later tick retries until a stored location, a
                // network and the map are all available. After 10 s the attempt ends silently.
                if (UnitedTowFieldMapActivity.this.sysLocation != null && UnitedTowFieldMapActivity.this.isOnline()
                        && UnitedTowFieldMapActivity.this.googleMap != null)
                {
                    // The source must exist before updateLocation, because setSysLocation hands
                    // this field to the map.
                    UnitedTowFieldMapActivity.this.source = new MyLocationSource();
                    UnitedTowFieldMapActivity.this.updateLocation(UnitedTowFieldMapActivity.this.sysLocation);
                }
            }

        }
    }
}
