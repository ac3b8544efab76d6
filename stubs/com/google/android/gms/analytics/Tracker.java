// Stand-in for a Google Analytics tracker (not reachable here): hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * Exception reporting on or off.
     */
    public void a(boolean enabled) {
    }

    /**
     * Advertising id collection on or off.
     */
    public void b(boolean enabled) {
    }

    /**
     * Screen name for the following hits.
     */
    public void a(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
