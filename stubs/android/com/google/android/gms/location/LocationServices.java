// Stand-in for Google Play services (fused location provider), a host program these machines lack;
// not the real library. Only the members the app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        }
    };

    private LocationServices() {
    }
}
