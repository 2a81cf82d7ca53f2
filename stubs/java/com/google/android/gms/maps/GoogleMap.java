// Stand-in for Google Play services maps: GoogleMap. Draws nothing; keeps the markers, the camera
// position and the listeners. The my-location layer takes its fixes from a LocationSource: the
// one set by the caller, or else the device's android.location.LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition camera = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(2f).build();
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private boolean cameraChangePending;

    private boolean myLocationEnabled;
    private boolean attached;                 // the hosting fragment has its view
    private LocationSource callerSource;      // from setLocationSource, may be null
    private LocationSource activeSource;      // source currently feeding the layer
    private Object activation;                // identifies the current activation

    GoogleMap(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    // ---- read-back for tests ----

    /** The markers currently on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
    }

    /** No animation: the camera ends at the new position at once. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
    }

    private void setCamera(CameraPosition next) {
        if (next.equals(camera)) {
            return;
        }
        camera = next;
        // Reported after the move, on the main thread, once per burst of moves.
        if (cameraChangeListener != null && !cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraChangePending = false;
                    OnCameraChangeListener listener = cameraChangeListener;
                    if (listener != null) {
                        listener.onCameraChange(camera);
                    }
                }
            });
        }
    }

    // ---- settings ----

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners ----

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    // ---- my-location layer ----

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLayer();
    }

    /** A null source goes back to the device's location. */
    public void setLocationSource(LocationSource source) {
        callerSource = source;
        stopLayer();
        updateLayer();
    }

    /** Called by SupportMapFragment when its view is created (true) or destroyed (false). */
    void setAttached(boolean attached) {
        this.attached = attached;
        updateLayer();
    }

    private void updateLayer() {
        if (myLocationEnabled && attached) {
            startLayer();
        } else {
            stopLayer();
        }
    }

    private void startLayer() {
        if (activeSource != null) {
            return;
        }
        final Object token = new Object();
        activation = token;
        activeSource = callerSource != null ? callerSource : new DeviceLocationSource(context);
        activeSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes from a source that has since been deactivated are dropped.
                if (activation != token || location == null) {
                    return;
                }
                OnMyLocationChangeListener listener = myLocationChangeListener;
                if (listener != null) {
                    listener.onMyLocationChange(location);
                }
            }
        });
    }

    private void stopLayer() {
        LocationSource source = activeSource;
        activeSource = null;
        activation = null;
        if (source != null) {
            source.deactivate();
        }
    }
}
