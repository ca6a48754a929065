/*
 * Replaces Geocoder in tests with a shadow whose lookups all return one shared static list.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Geocoder for tests that go through AddressResolver, which makes a new Geocoder for every lookup:
 * every instance answers with the addresses set here (Robolectric's own shadow keeps them per instance).
 */
@Implements(Geocoder.class)
public class FedGeocoder {
    /**
     * Tests fill this before a lookup, and it is returned as is for any coordinates and any
     * maxResults.
     */
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses;
    }
}
