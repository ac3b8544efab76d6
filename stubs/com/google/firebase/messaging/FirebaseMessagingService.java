// Stand-in for Firebase Cloud Messaging's service (not reachable here): a plain Service whose two
// hooks a subclass overrides. Nothing delivers pushes here; a test calls the hooks itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
