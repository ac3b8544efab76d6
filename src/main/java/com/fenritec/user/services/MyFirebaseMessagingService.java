/*
 * Receives Firebase Cloud Messaging token refreshes and messages, and turns the app's own data
 * messages into notifications or silent broadcasts. Each data payload is copied into a Bundle and
 * routed to Freshchat, then CleverTap, and only otherwise to showNotification. showNotification
 * parses a JSON string stored under the "default" key and stops unless the user's OTP is verified.
 * It then queues a delivery report with UpdateFcmPushStatusService, and either broadcasts a silent
 * push to SilentPushReceiver or posts a notification whose actions open MainActivity. A static
 * counter ties each posted notification to the request codes of its PendingIntents.
 */
package com.fenritec.user.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.clevertap.android.sdk.CleverTapAPI;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenritec.user.R;
import com.fenritec.user.receiver.SilentPushReceiver;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.MainActivity;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Counter shared by every instance in the process, starting at 1 and reset when the process
     * restarts. It names each posted notification and supplies the request codes of its
     * PendingIntents.
     */
    private static int notificationId = 1;

    @Override
    public void onNewToken(String s) {
        // The logged token is read from FirebaseInstanceId, not taken from the parameter;
        // registration is handed to FcmRegistrationService with an empty intent, and any exception
        // is printed and dropped so this callback never throws.
        Logger.logDebug("FCM refreshed token: " + FirebaseInstanceId.getInstance().getToken());
        try {
            FcmRegistrationService.enqueue(this, new Intent());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A failure in logging, SDK routing or notification building is printed and dropped here
        // instead of crashing the service.
        try {
            Logger.logDebug("FCM From: " + remoteMessage.getFrom());
            Logger.logDebug("FCM MessageId: " + remoteMessage.getMessageId());
            Logger.logDebug("FCM MessageType: " + remoteMessage.getMessageType());
            Logger.logDebug("FCM CollapseKey: " + remoteMessage.getCollapseKey());
            Logger.logDebug("FCM Ttl: " + remoteMessage.getTtl());
            Logger.logDebug("FCM Sent Time: " + remoteMessage.getSentTime());

            // Check if message contains message data payload.
            if (remoteMessage.getData() != null) {
                Logger.logDebug("FCM Message data payload: " + remoteMessage.getData());
                Bundle extras = new Bundle();
                // FCM data values are strings, so copying them into a Bundle gives the shape that
                // CleverTap's helpers and showNotification read.
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                // Order matters: Freshchat is checked first, then CleverTap, so only messages
                // claimed by neither reach showNotification.
                if (Freshchat.isFreshchatNotification(remoteMessage)){
                    Logger.logDebug("Received Freshchat Notification");
                    Freshchat.getInstance(MyFirebaseMessagingService.this).handleFcmMessage(remoteMessage);
                }
                else if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                    Logger.logDebug("Received CleverTap Notification: ");
                    CleverTapAPI.createNotification(getApplicationContext(), extras);
                }
                else {
                    showNotification(this, extras);
                }
            }

            // Check if message contains message notification payload
            if (remoteMessage.getNotification() != null) {
                Logger.logDebug("FCM Message Notification Title: " + remoteMessage.getNotification().getTitle());
                Logger.logDebug("FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Expects a JSON string under "default", for example {"title":"Ready","message":"Your
     * turn","tokenId":12,"queueId":3,"topic":"call"}. Absent fields keep the defaults below: sound
     * "default" (not silent), tokenId and queueId 0, and isReminder and jobId null.
     */
    private void showNotification(Context context, Bundle bundle){
        String contentTitle = getApplicationContext().getString(R.string.app_name);
        String contentText = null;
        String payloadTitle = null;
        Integer isReminder = null;
        Integer jobId = null;
        String sound = "default";
        String topic = null;
        int tokenId = 0;
        int queueId = 0;
        try{
            JSONObject jsonObject = null;
            if(bundle.containsKey("default")){
                jsonObject = new JSONObject(bundle.getString("default"));
            }
            // Without a "default" key the method returns at once, so no delivery report, broadcast
            // or notification is made.
            if(jsonObject == null)
                return;

            if(jsonObject.has("sound")){
                sound = jsonObject.getString("sound");
                Logger.logDebug("sound"+": "+sound);
            }
            if(jsonObject.has("topic")){
                topic = jsonObject.getString("topic");
                Logger.logDebug("topic" + ": " + topic);
            }

            if(jsonObject.has("tokenId")){
                tokenId = jsonObject.getInt("tokenId");
                Logger.logDebug("tokenId" + ": " + tokenId);
            }


            if(jsonObject.has("title")){
                payloadTitle = jsonObject.getString("title");
                contentTitle = payloadTitle;
                Logger.logDebug("contentTitle"+": "+contentTitle);
            }
            if(jsonObject.has("message")){
                contentText = jsonObject.getString("message");
                Logger.logDebug("contentText"+": "+contentText);
            }
            if(jsonObject.has("version")){
                String version = jsonObject.getString("version");
                Logger.logDebug("version"+": "+version);
            }
            if(jsonObject.has("isReminder")){
                isReminder = jsonObject.getInt("isReminder");
                Logger.logDebug("isReminder"+": "+isReminder);
            }

            if(jsonObject.has("jobId")){
                jobId = jsonObject.getInt("jobId");
                Logger.logDebug("jobId"+": "+jobId);
            }

            if(jsonObject.has("queueId")){
                queueId = jsonObject.getInt("queueId");
                Logger.logDebug("queueId"+": "+queueId);
            }

        }catch (Exception ex){
            // Malformed JSON or a field of the wrong type stops parsing at that field. Fields read
            // before it keep their values, and both title and text fall back to the bundle's plain
            // "message" value.
            ex.printStackTrace();
            contentText = bundle.getString("message");
            Logger.logDebug("contentText: "+contentText);
            payloadTitle = contentText;
        }

        // Until the OTP is verified, even the delivery report is skipped.
        if(!UserStore.isOtpVerified(new PreferenceHelper(context)))
            return;


        // The delivery report is queued before the silent/visible split, so it is sent for both
        // kinds of push.
        try {
            Intent serviceIntent = new Intent(
                    Intent.ACTION_SYNC, null, this, UpdateFcmPushStatusService.class
            );
            serviceIntent.putExtra("tokenId", tokenId);
            serviceIntent.putExtra("queueId", queueId);
            serviceIntent.putExtra("jobId", jobId);
            UpdateFcmPushStatusService.enqueueStatusUpdate(context, serviceIntent);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        // A "silent" sound means no visible notification. The broadcast carries tokenId under the
        // key "id", unlike every other intent here, which uses "tokenId".
        if(!TextUtils.isEmpty(sound) && sound.equals("silent")){
            Intent intent = new Intent(SilentPushReceiver.ACTION);
            // Named to this app, so the receiver the manifest declares gets it on Android 8 and later.
            intent.setPackage(getPackageName());
            intent.putExtra("id", tokenId);
            intent.putExtra("topic", topic);
            intent.putExtra("queueId", queueId);

            sendBroadcast(intent);
            return;
        }

        // The large icon depends on the API level, and decodeScaledIcon scales it to suit.
        Bitmap icon = decodeScaledIcon(getApplicationContext(),
                AppUtils.isLollipopOrLater()? R.drawable.ic_notification_lollipop : R.mipmap.ic_launcher);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("topic", topic);
        intent.putExtra("tokenId", tokenId);
        intent.putExtra("queueId", queueId);
        // "business" is read straight from the raw data bundle, not from the parsed JSON.
        intent.putExtra("business", bundle.getString("business"));
        if(isReminder != null)
            intent.putExtra("isReminder", isReminder);

        // MainActivity cancels the token on isConfirmed 1 and confirms it on 0, so the intent
        // below answers No and the plain intent answers Yes.
        PendingIntent reminderNoIntent = null;
        // The reminder's No intent uses request code notificationId+99 so FLAG_CANCEL_CURRENT does
        // not replace the Yes intent, which uses notificationId. For example, counter 5 gives Yes
        // 5 and No 104.
        if(isReminder != null && isReminder == 1){
            Intent noIntent = new Intent(getApplicationContext(), MainActivity.class);
            noIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            noIntent.putExtra("topic", topic);
            noIntent.putExtra("tokenId", tokenId);
            noIntent.putExtra("queueId", queueId);
            noIntent.putExtra("isReminder", isReminder);
            noIntent.putExtra("isConfirmed", 1);
            noIntent.putExtra("NotificationId", this.notificationId);
            reminderNoIntent = PendingIntent.getActivity(getApplicationContext(), this.notificationId+99, noIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            intent.putExtra("isConfirmed", 0);
            intent.putExtra("NotificationId", this.notificationId);
        }

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so a
        // reused code never delivers stale extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), this.notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The subtext shows payloadTitle, which repeats the title when the payload has one and is
        // null otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.fenritec.user.app.channel_default")
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification_push)
                .setColor(getApplicationContext().getResources().getColor(R.color.cg_red))
                .setContentTitle(contentTitle)
                .setSubText(payloadTitle)
                .setContentText(contentText)
                .setPriority(Notification.PRIORITY_LOW)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                ;

        // The status_check branch is tested first and takes precedence over reminders. Its buttons
        // send a "button" extra of yes or no instead of isConfirmed. Their request codes match
        // pendingIntent and reminderNoIntent, which FLAG_CANCEL_CURRENT therefore replaces.
        if("status_check".equals(topic)){

            Intent idleIntent = new Intent(getApplicationContext(), MainActivity.class);
            idleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            idleIntent.putExtra("topic", topic);
            idleIntent.putExtra("tokenId", tokenId);
            idleIntent.putExtra("queueId", queueId);
            idleIntent.putExtra("NotificationId", this.notificationId);
            idleIntent.putExtra("button", "yes");

            PendingIntent idlePendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), this.notificationId, idleIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            idleIntent = new Intent(getApplicationContext(), MainActivity.class);
            idleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            idleIntent.putExtra("topic", topic);
            idleIntent.putExtra("tokenId", tokenId);
            idleIntent.putExtra("queueId", queueId);
            idleIntent.putExtra("NotificationId", this.notificationId);
            idleIntent.putExtra("button", "no");

            PendingIntent noPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), this.notificationId+99, idleIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Ongoing with Yes/No actions and no content intent, so only the buttons open
            // MainActivity.
            builder
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE).addAction(R.drawable.ic_done, getString(R.string.label_yes).toUpperCase(), idlePendingIntent)
                    .addAction(R.drawable.ic_clear, getString(R.string.label_no).toUpperCase(), noPendingIntent)
            ;
        }else if(isReminder != null && isReminder == 1 && topic != null){
            builder
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .addAction(R.drawable.ic_done, getString(R.string.label_yes).toUpperCase(), pendingIntent)
                    .addAction(R.drawable.ic_clear, getString(R.string.label_no).toUpperCase(), reminderNoIntent)
            ;
        }else{
            // A plain notification opens MainActivity on tap and is dismissed when tapped.
            builder
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
            ;
        }

        // Post-increment posts under the current value, then advances the counter, so the next
        // message gets a new notification id and new request codes (5 here, 6 next).
        notificationManager.notify(this.notificationId++ /* ID of notification */, builder.build());
    }

    /**
     * Returns null when context is null or the resource id is not positive. Otherwise it decodes
     * the resource and scales it to a square of 128dp on Lollipop and later, or 30dp before that;
     * filter false means unfiltered scaling.
     */
    public static Bitmap decodeScaledIcon(Context context, int iconResourceId) {
        Bitmap b = null;
        if (context == null || iconResourceId <= 0)
            return b;
        b = BitmapFactory.decodeResource(
                context.getResources(),
                iconResourceId);

        // convert from dp to px
        if(AppUtils.isLollipopOrLater()){
            b = Bitmap.createScaledBitmap(b, AppUtils.dpToPx(128, context), AppUtils.dpToPx(128, context), false);
        }else {
            b = Bitmap.createScaledBitmap(b, AppUtils.dpToPx(30, context), AppUtils.dpToPx(30, context), false);
        }
        return b;
    }

}
