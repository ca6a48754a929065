// Stand-in for Google Play services (Google Maps Android API), a host program these machines lack;
// not the real library. Only the members the app calls, kept in memory; nothing is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
