// Stand-in for Google Play services (Google Analytics), a host program these machines lack;
// not the real library. Only the members the app calls; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Accepts hits and keeps the last one, with the current screen name ("&cd") added. */
public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private Map<String, String> lastHit;
    private boolean autoActivityTracking;

    public Tracker() {
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(this.params);
        hit.putAll(params);
        lastHit = hit;
    }

    /**
     * Only stored here; the real Tracker then sends a screen view for each activity that starts.
     */
    public void enableAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }
}
