// Stand-in for Google Play services (fused location provider), a host program these machines lack;
// not the real library. Only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
