/*
 * Turns a latitude and longitude into display text. getAddresses asks the platform Geocoder for at
 * most one address, using the static context and the default locale. getAddressLine joins the
 * lines of the first address it is given. The context must be set before the first lookup, because
 * each call builds a new Geocoder from it.
 */
package app.db;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** The app's address lookup: a position's address through android.location.Geocoder. */
public class AddressResolver {
    /** The application context the Geocoder works in (DataSource reads the settings in it); AnalyticsApplication sets it. */
    public static Context context;

    public static List<Address> getAddresses(double latitude, double longitude) throws IOException {
        return new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
    }

    /** The first address's lines joined, or "" when there is none. */
    public static String getAddressLine(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty())
            return "";
        Address address = addresses.get(0);
        StringBuilder line = new StringBuilder();
        // getMaxAddressLineIndex is the last index rather than a count, hence the <=. It is -1 for
        // an address with no lines, which leaves the result empty.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0)
                line.append("، ");
            line.append(address.getAddressLine(i));
        }
        return line.toString();
    }
}
