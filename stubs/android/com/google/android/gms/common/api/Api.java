// Stand-in for Google Play services (API descriptors), a host program these machines lack;
// not the real library. Only what GoogleApiClient.Builder.addApi needs.
package com.google.android.gms.common.api;

/** Names a Play services API that a GoogleApiClient is built with. */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
