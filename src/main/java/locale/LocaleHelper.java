/*
 * Builds a context for the fa locale by copying the base configuration and changing its locale, so
 * the base context's own configuration is left unchanged.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Gives a screen's base context the app's Persian locale. */
public class LocaleHelper {

    public static Context wrapContext(Context base) {
        Locale locale = new Locale("fa");
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
