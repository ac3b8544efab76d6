// Stand-in for the CleverTap SDK (not reachable here): events, profiles and push tokens go
// nowhere. A push counts as a CleverTap push as the SDK decides, by its key "wzrk_pn"; showing one
// shows nothing.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import java.util.Map;

public class CleverTapAPI {

    private static CleverTapAPI instance;

    public final Events f_3 = new Events();
    public final PushRegistration g = new PushRegistration();
    public final Session h = new Session();

    private CleverTapAPI() {
    }

    /**
     * The shared instance. The stand-in needs no meta-data or permissions, so it never throws.
     */
    public static synchronized CleverTapAPI d(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    /**
     * Personalisation on.
     */
    public void m() {
    }

    /**
     * Debug level.
     */
    public static void a(int level) {
    }

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
            String channelDescription, int importance, boolean showBadge) {
    }

    /**
     * Tells whether a push's extras came from CleverTap.
     */
    public static NotificationInfo a(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    /**
     * Shows a CleverTap push.
     */
    public static void a(Context context, Bundle extras) {
    }

    /**
     * Pushes profile properties.
     */
    public void a(Map<String, Object> profile) {
    }

    public static class NotificationInfo {

        /**
         * From CleverTap.
         */
        public final boolean a;

        NotificationInfo(boolean fromCleverTap) {
            a = fromCleverTap;
        }
    }

    public static class Events {

        Events() {
        }

        /**
         * Records an event by name.
         */
        public void a(String eventName) {
        }

        /**
         * Records an event with properties.
         */
        public void a(String eventName, Map<String, Object> properties) {
        }

        /**
         * Records a push-notification click from the opening intent's extras.
         */
        public void b(Bundle extras) {
        }
    }

    public static class PushRegistration {

        PushRegistration() {
        }

        /**
         * Registers (true) or unregisters (false) a push token.
         */
        public void a(String token, boolean register) {
        }
    }

    public static class Session {

        Session() {
        }

        /**
         * Logs the user in with these profile properties.
         */
        public void a(Map<String, Object> profile) {
        }
    }
}
