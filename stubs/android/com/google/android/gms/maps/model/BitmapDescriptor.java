// Stand-in for Google Play services (Google Maps Android API), a host program these machines lack;
// not the real library. Only the members the app calls, kept in memory; nothing is drawn.
package com.google.android.gms.maps.model;

/** A marker image: a drawable resource id, or the default pin tinted with a hue. */
public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
