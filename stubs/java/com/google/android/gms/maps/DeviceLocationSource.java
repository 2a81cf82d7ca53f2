// Stand-in for Google Play services maps: the default source of the my-location layer. Not a
// library class; it hands on to android.location.LocationManager (GPS and network providers),
// starting with the most recent last known fix.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

final class DeviceLocationSource implements LocationSource {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnLocationChangedListener target;
    private Runnable pendingLastKnown;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            OnLocationChangedListener t = target;
            if (t != null) {
                t.onLocationChanged(location);
            }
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

    DeviceLocationSource(Context context) {
        this.context = context;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        target = onLocationChangedListener;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!lm.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or provider: this provider gives nothing
            }
        }
        if (best != null) {
            final Location first = best;
            pendingLastKnown = new Runnable() {
                @Override
                public void run() {
                    pendingLastKnown = null;
                    listener.onLocationChanged(first);
                }
            };
            mainHandler.post(pendingLastKnown);
        }
    }

    @Override
    public void deactivate() {
        target = null;
        if (pendingLastKnown != null) {
            mainHandler.removeCallbacks(pendingLastKnown);
            pendingLastKnown = null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(listener);
        }
    }
}
