// Stand-in for Firebase Cloud Messaging's message (not reachable here): built from the Bundle a
// push carries. Keys "from", "google.message_id", "message_type", "collapse_key",
// "google.sent_time", "google.ttl" and "gcm.notification.title/body" are the message's own fields;
// every other String entry is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    /**
     * Sent time in ms, 0 when absent.
     */
    public long getSentTime() {
        Object value = bundle.get("google.sent_time");
        return value == null ? 0L : Long.parseLong(String.valueOf(value));
    }

    /**
     * Time to live in seconds, 0 when absent.
     */
    public int getTtl() {
        Object value = bundle.get("google.ttl");
        return value == null ? 0 : Integer.parseInt(String.valueOf(value));
    }

    /**
     * Notification part, or null when the push has none.
     */
    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
