// Stand-in for Google Play services maps: BitmapDescriptor, an opaque marker-icon handle.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
