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

    public final EventHandler event = new EventHandler();
    public final DataHandler data = new DataHandler();
    public final ProfileHandler profile = new ProfileHandler();

    private CleverTapAPI() {
    }

    /**
     * The shared instance. The stand-in needs no meta-data or permissions, so it never throws.
     */
    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public void enablePersonalization() {
    }

    public static void setDebugLevel(int level) {
    }

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
            String channelDescription, int importance, boolean showBadge) {
    }

    /**
     * Tells whether a push's extras came from CleverTap.
     */
    public static NotificationInfo getNotificationInfo(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    /**
     * Shows a CleverTap push.
     */
    public static void createNotification(Context context, Bundle extras) {
    }

    /**
     * Logs the user in with these profile properties.
     */
    public void onUserLogin(Map<String, Object> profile) {
    }

    public static class NotificationInfo {

        public final boolean fromCleverTap;

        NotificationInfo(boolean fromCleverTap) {
            this.fromCleverTap = fromCleverTap;
        }
    }

    public static class EventHandler {

        EventHandler() {
        }

        public void push(String eventName) {
        }

        public void push(String eventName, Map<String, Object> properties) {
        }

        /**
         * Records a push-notification click from the opening intent's extras.
         */
        public void pushNotificationEvent(Bundle extras) {
        }
    }

    public static class DataHandler {

        DataHandler() {
        }

        /**
         * Registers (true) or unregisters (false) a push token.
         */
        public void pushFcmRegistrationId(String token, boolean register) {
        }
    }

    public static class ProfileHandler {

        ProfileHandler() {
        }

        /**
         * Pushes profile properties.
         */
        public void push(Map<String, Object> profile) {
        }
    }
}
