// Stand-in for the Freshchat SDK (not reachable here): keeps the user the app sets. Identifying a
// user without a restore id gives the user a new one and then, as the SDK does, sends the local
// broadcast "com.freshchat.consumer.sdk.UserRestoreIdGenerated" on the main looper. FAQ screens
// can't be had, so showFAQs opens nothing. A push counts as a Freshchat push as the SDK decides, by
// its data key "source" = "freshchat_user"; handling one shows nothing, as no agent is there.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public class Freshchat {

    private static Freshchat instance;

    private Context context;
    private FreshchatUser user = new FreshchatUser();

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void init(FreshchatConfig config) {
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void identifyUser(String externalId, String restoreId) {
        if (restoreId != null && restoreId.length() > 0) {
            user.externalId = externalId;
            user.restoreId = restoreId;
            return;
        }
        if (externalId != null && externalId.equals(user.externalId) && user.restoreId != null) {
            return;
        }
        user.externalId = externalId;
        user.restoreId = null;
        final FreshchatUser identified = user;
        final Context appContext = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A reset meanwhile drops this user.
                if (identified != user) {
                    return;
                }
                identified.restoreId = UUID.randomUUID().toString();
                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(new Intent("com.freshchat.consumer.sdk.UserRestoreIdGenerated"));
            }
        });
    }

    /**
     * Copies name, email and phone onto the current user; its ids stay.
     */
    public void setUser(FreshchatUser newUser) {
        if (newUser == user) {
            return;
        }
        user.firstName = newUser.firstName;
        user.email = newUser.email;
        user.phoneCountryCode = newUser.phoneCountryCode;
        user.phone = newUser.phone;
    }

    public void setNotificationConfig(FreshchatNotificationConfig config) {
    }

    public void setPushRegistrationToken(String token) {
    }

    public void handleFcmMessage(RemoteMessage remoteMessage) {
    }

    public static boolean isFreshchatNotification(RemoteMessage remoteMessage) {
        return "freshchat_user".equals(remoteMessage.getData().get("source"));
    }

    public static void showFAQs(Context context, FaqOptions options) {
    }

    public static synchronized void resetUser(Context context) {
        if (instance != null) {
            instance.user = new FreshchatUser();
        }
    }
}
