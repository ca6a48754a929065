// Stand-in for Google Play services (App Indexing), a host program these machines lack;
// not the real library. Only the members the app calls.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient apiClient, Action action) {
        }

        @Override
        public void end(GoogleApiClient apiClient, Action action) {
        }
    };

    private AppIndex() {
    }
}
