// Stand-in for Google Play services (Google Maps Android API), a host program these machines lack;
// not the real library. Only the members the app calls, kept in memory; nothing is drawn.
package com.google.android.gms.maps;

/** The map's on-screen controls; the settings are only remembered. */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }
}
