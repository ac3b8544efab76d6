/*
 * Wraps the Freshchat SDK for this app. init configures the SDK, then syncs the signed-in user,
 * the notification settings and the push token, in that order. The initialized flag lives in a
 * static on FenritecApplication, so every helper instance sees the same value. The restore id and
 * the push registration id are read from the app's preference file through PreferenceHelper, and
 * saveRestoreId stores the id that later syncs pass to identifyUser.
 */
package com.fenritec.user.util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.freshchat.consumer.sdk.FaqOptions;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatNotificationConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.view.activity.MainActivity;
import com.fenritec.user.vo.User;

import java.util.List;

public class FreshchatHelper {

    private Context context;
    private PreferenceHelper prefs;

    public FreshchatHelper(Context context) {
        this.context = context;

        prefs = new PreferenceHelper(this.context);
    }

    public boolean isInitialized() {
        return FenritecApplication.freshchatInitialized;
    }

    public void setInitialized(boolean initialized) {
        FenritecApplication.freshchatInitialized = initialized;
    }

    public void init() {
        Logger.logDebug("Initializing Freshchat");
        final FreshchatConfig freshchatConfig = new FreshchatConfig("YOUR_FRESHCHAT_APP_ID","YOUR_FRESHCHAT_APP_KEY");
        Freshchat.getInstance(context).init(freshchatConfig);
        // The flag is set before the follow-up calls, and nothing in this class ever sets it back
        // to false.
        setInitialized(true);
        syncUser();

        configureNotifications();
        refreshPushToken();
    }

    public void syncUser() {
        // Does nothing until the user has passed OTP verification, so unverified users are never
        // identified to the SDK.
        if (UserStore.isOtpVerified(prefs)) {
            User user = UserStore.getUser(prefs);
            FreshchatUser freshchatUser = Freshchat.getInstance(context).getUser();

            if (user != null) {

                // Each field is copied only when it is non-empty, so a blank local value leaves
                // whatever the SDK user already holds.
                if (!TextUtils.isEmpty(user.getUserName())) {
                    freshchatUser.setFirstName(user.getUserName());
                }
                if (!TextUtils.isEmpty(user.getUserEmail())) {
                    freshchatUser.setEmail(user.getUserEmail());
                }
                if (!TextUtils.isEmpty(user.getUserMobile())) {
                    // The number is always sent with a fixed +91 country code.
                    freshchatUser.setPhone("+91", user.getUserMobile());
                }
                if (user.getUserId() != null) {
                    // getRestoreId returns "" when nothing was saved, and that case passes null to
                    // identifyUser; a non-empty id comes from an earlier saveRestoreId call.
                    String restoreId = getRestoreId();
                    if (!TextUtils.isEmpty(restoreId)) {
                        Freshchat.getInstance(context).identifyUser(String.valueOf(user.getUserId()), restoreId);
                        Logger.logDebug("Setting Freshchat User restoreId: " + restoreId);
                    } else {
                        Freshchat.getInstance(context).identifyUser(String.valueOf(user.getUserId()), null);
                        Logger.logDebug("Setting Freshchat User");
                    }
                }

                Freshchat.getInstance(context).setUser(freshchatUser);
            }
        }
    }

    public void configureNotifications() {
        final FreshchatNotificationConfig freshchatNotificationConfig = new FreshchatNotificationConfig()
            .setNotificationSoundEnabled(true)
            .launchActivityOnFinish(MainActivity.class.getName())
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        Freshchat.getInstance(context).setNotificationConfig(freshchatNotificationConfig);

        Logger.logDebug("Initializing Freshchat notifications");
    }

    public void setPushToken(String token) {
        // refreshPushToken passes null, so on that path the token always comes from the stored
        // registration id; if that is also empty, no token is set.
        if (!TextUtils.isEmpty(token)) {
            Freshchat.getInstance(context).setPushRegistrationToken(token);
            Logger.logDebug("Setting Freshchat FCM Push token");
        } else {
            // Fall back to the stored registration id
            String registrationId = prefs.getString("com.fenritec.user.data.user.push_registration_id", "");
            if (!TextUtils.isEmpty(registrationId)) {
                Freshchat.getInstance(context).setPushRegistrationToken(registrationId);
                Logger.logDebug("Setting Freshchat FCM Push token");
            }
        }
    }

    public void refreshPushToken() {
        setPushToken(null);
    }

    public void showAllFaqs() {
        showFaqs(null);
    }

    public void showFaqs(List<String> tags) {
        final FaqOptions faqOptions = new FaqOptions();
        faqOptions.showFaqCategoriesAsGrid(false);
        if (tags != null) {
            // Tags limit the screen to matching articles under the "FAQs" heading; null tags, as
            // passed by showAllFaqs, show every category.
            faqOptions.filterByTags(tags, "FAQs", FaqOptions.FilterType.ARTICLE);
        }

        // Unverified users get no contact-us entry points on any FAQ screen.
        if (!UserStore.isOtpVerified(prefs)) {
            faqOptions.showContactUsOnAppBar(false);
            faqOptions.showContactUsOnFaqScreens(false);
            faqOptions.showContactUsOnFaqNotHelpful(false);
        }
        Freshchat.showFAQs(context, faqOptions);
    }

    public void saveRestoreId() {
        String restoreId = Freshchat.getInstance(context).getUser().getRestoreId();
        // Commits at once through PreferenceHelper, under the same key that getRestoreId reads.
        prefs.putString("freshchat_restore_id", restoreId);
    }

    public String getRestoreId() {
        return prefs.getString("freshchat_restore_id", "");
    }
}
