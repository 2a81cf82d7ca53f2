// Stand-in for Google Play services location: LocationRequest (interval and fastest interval;
// the priority is accepted but changes nothing).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3_600_000L;
    long fastestInterval = -1L;   // unset: same as interval

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Every priority uses both the GPS and the network provider here. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
