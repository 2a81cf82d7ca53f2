/*
 * Shows one speed camera on a Google map and can also place the device's last known position on
 * it. onCreate reads the camera's address and coordinates from the intent extras, copies
 * NpaCallActivity.locationB, asks for the map asynchronously and starts a ten-second timer that
 * ticks every second. A qualifying tick creates a MyLocationSource and calls updateLocation.
 * setSysLocation hands that source to the map only once both the source and the map exist. It is
 * called from the tick path and from onMapReady, so whichever comes later installs it. onMapReady
 * also sets the marker, the camera view and a custom info window.
 */
package com.prisalin.speedcam;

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

public class Speedcam_byArea_map extends BaseActivity implements
        OnMapReadyCallback {

    /**
     * Created only in onTick. Until then setSysLocation does nothing.
     */
    private MyLocationSource source;
    private Location sysLocation;
    private String camAddr = "";
    private double camLongitude = 0, camLatitude = 0;
    private GoogleMap googleMap;
    /**
     * Set on the first qualifying tick so the location is pushed to the map at most once.
     */
    private boolean location_updated = false;
    private CountDownTimer countDownTimer;
    /**
     * Both values are in seconds and are converted to milliseconds when the timer is built.
     */
    private long cDStartTime = 10;
    private long cDInterval = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView. The custom title layout can only
        // be applied after the content view is set.
        boolean isCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.speedcam_byarea_map);

        if (isCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        // getDouble returns 0.0 for a missing key, which would put the marker at latitude 0,
        // longitude 0.
        Bundle extras = getIntent().getExtras();
        camAddr = extras.getString("Addr");
        camLongitude = extras.getDouble("Longitude");
        camLatitude = extras.getDouble("Latitude");

        // This may be null. onTick checks it before using it.
        sysLocation = NpaCallActivity.locationB;

        initGoogleMap();

        _initControls();

        // With the defaults this is a 10000 ms countdown with a tick every 1000 ms.
        countDownTimer = (new myCountDownTimer(cDStartTime * 1000, cDInterval * 1000)).start();
    }

    @Override
    protected void onDestroy() {
        // Stops ticks from creating sources or touching the map after the activity is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroy();
    }

    private void _initControls() {
        setBarTitle(R.string.map_title);
        setLeftButton(R.string.back_last_page, Speedcam_main.class);
        setRightButton(0, Speedcam_main.class);
    }

    private void initGoogleMap() {
        SupportMapFragment fm = (com.google.android.gms.maps.SupportMapFragment)  getSupportFragmentManager().findFragmentById(R.id.mapViewbyarea);
        // onMapReady is called back later, so googleMap stays null until then.
        fm.getMapAsync(this);
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network. That case counts as
        // offline.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private void updateLocation(Location loc) {
        // The flag is set and the timer is cancelled before installing the source, so no later
        // tick repeats the work.
        if (!location_updated) {
            location_updated = true;
            countDownTimer.cancel();
            setSysLocation();
        }
    }

    private void setSysLocation() {
        // If the map is not ready yet, onMapReady calls this again and installs the source then.
        if (source != null && googleMap != null)
            googleMap.setLocationSource(source);
    }

    public class myCountDownTimer extends CountDownTimer {

        public myCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

        }

        /**
         * With cDStartTime 10 the threshold is 9000 ms. An early tick near 9999 ms is skipped, and
         * one near 8999 ms qualifies if a location exists and the device is online.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // After the first second, feed the system location to the map once when online
            if (!location_updated
                    && millisUntilFinished < (cDStartTime - 1) * 1000
                    && sysLocation != null && isOnline()) {
                source = new MyLocationSource();
                updateLocation(sysLocation);
            }

        }

    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setSysLocation();

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings us = googleMap.getUiSettings();
        us.setCompassEnabled(true);
        us.setRotateGesturesEnabled(true);
        us.setTiltGesturesEnabled(false);
        us.setScrollGesturesEnabled(true);
        us.setZoomGesturesEnabled(true);

        // Without either location permission this returns early. The my-location layer, the marker
        // and the camera move are then all skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
        LatLng newPT = new LatLng(camLatitude, camLongitude);
        // The marker title is the address, which getInfoContents below reads back.
        googleMap.addMarker(new MarkerOptions().position(newPT)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.camera))
                .title(camAddr)).showInfoWindow();
        // Jumps straight to the camera position, then the animation below zooms to level 14 around
        // the same point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(camLatitude, camLongitude)));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(camLatitude, camLongitude))
                .zoom(14)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

            }
        });

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                LinearLayout info = new LinearLayout(Speedcam_byArea_map.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(Speedcam_byArea_map.this);
                title.setTextColor(Color.BLUE);
                title.setGravity(Gravity.LEFT);
                title.setTypeface(null, Typeface.BOLD);
                // The fixed 600 px width and four-line limit let a long address wrap instead of
                // stretching the window.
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
     * Gives the map one fixed position on activation and never updates it afterwards.
     */
    private class MyLocationSource implements LocationSource {

        @Override
        public void activate(OnLocationChangedListener listener) {
            // Only latitude, longitude and accuracy are copied from sysLocation, under the
            // provider name "MyLocation".
            Location newloc = new Location("MyLocation");
            newloc.setLatitude(sysLocation.getLatitude());
            newloc.setLongitude(sysLocation.getLongitude());
            newloc.setAccuracy(sysLocation.getAccuracy());
            listener.onLocationChanged(newloc);
        }

        @Override
        public void deactivate() {

        }
    }
}
