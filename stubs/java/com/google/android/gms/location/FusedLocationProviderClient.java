// Stand-in for Google Play services location: FusedLocationProviderClient. Hands on to
// android.location.LocationManager: the last location is the most recent last known fix of the
// GPS and network providers, and updates come from those providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The result is null when no provider has a fix (or location access is denied). */
    public Task<Location> getLastLocation() {
        Location best = null;
        LocationManager lm = locationManager();
        if (lm != null) {
            for (String provider : PROVIDERS) {
                try {
                    if (!lm.getAllProviders().contains(provider)) {
                        continue;
                    }
                    Location last = lm.getLastKnownLocation(provider);
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // this provider gives nothing
                }
            }
        }
        return new Task<>(best);
    }

    /**
     * Every fix of the GPS and network providers is passed on as a one-location result. A null
     * looper means the calling thread's looper, or the main looper if it has none. A callback
     * already registered is registered again with the new request.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                       Looper looper) {
        removeLocationUpdates(callback);
        LocationManager lm = locationManager();
        if (lm == null) {
            return;
        }
        Looper target = looper != null ? looper
                : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(
                        new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(callback, listener);
        for (String provider : PROVIDERS) {
            try {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, minTime, 0f, listener, target);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // this provider gives nothing
            }
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        LocationManager lm = locationManager();
        if (listener != null && lm != null) {
            lm.removeUpdates(listener);
        }
    }
}
