// Stand-in for Google Play services (connection results), a host program these machines lack;
// not the real library. The stand-in's connections never fail, so no result is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
