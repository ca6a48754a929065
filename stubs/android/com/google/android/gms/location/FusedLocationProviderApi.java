// Stand-in for Google Play services (fused location provider), a host program these machines lack;
// not the real library. Only the members the app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider. These machines have no location device, so requests are accepted
 * and no update ever comes.
 */
public interface FusedLocationProviderApi {
    /**
     * The real method returns a PendingResult<Status>, not void.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
