// Stand-in for Google Play services analytics: Tracker. Settings are accepted and hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    /** Nothing is kept or sent. */
    public void send(Map<String, String> hit) {
    }
}
