// Stand-in for Google Play services (App Indexing), a host program these machines lack;
// not the real library. Only the members the app calls.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Reports the start and end of a user action; here the reports are accepted and dropped. */
public interface AppIndexApi {
    /**
     * The real start and end return a PendingResult<Status>, not void.
     */
    void start(GoogleApiClient apiClient, Action action);

    void end(GoogleApiClient apiClient, Action action);
}
