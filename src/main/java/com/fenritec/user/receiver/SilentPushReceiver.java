package com.fenritec.user.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SilentPushReceiver extends BroadcastReceiver {

    /**
     * The package name is followed directly by the suffix with no separator, so senders must build
     * the action string exactly this way or it will not match.
     */
    public static final String ACTION = SilentPushReceiver.class.getPackage().getName() + "FenritecSilentPushNotification";

    /**
     * The manifest names this receiver, so Android makes a new one for each push; the listener a
     * screen sets here is shared by all of them.
     */
    public static PushListener listener;

    public SilentPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without this exact action are ignored.
        if(intent.getAction() == null || !intent.getAction().equals(ACTION)) {
            return;
        }
        // If the extras are missing, the listener gets a null topic and id 0.
        String topic = null;
        Integer id = 0;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("topic")) {
                topic = bundle.getString("topic");
            }
            if (bundle.containsKey("id")) {
                id = bundle.getInt("id");
            }
        }
        if (listener != null) {
            listener.onSilentPush(topic, id);
        }
    }

    public interface PushListener {
        void onSilentPush(String topic, int id);
    }
}
