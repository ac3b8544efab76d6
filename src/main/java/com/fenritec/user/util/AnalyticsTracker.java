/*
 * Sends each app event to up to three analytics back ends: Google Analytics hits through one
 * shared Tracker, CleverTap events and profile pushes, and Firebase Analytics events. A Builder
 * picks which back ends are on, and build() copies its flags and clients into a tracker. Each
 * public track or log method builds one payload per back end and hands it to sendEvent or
 * sendTimedEvent, sendCleverTapEvent and sendFirebaseEvent. Those private senders check their back
 * end's flag, so a back end that is off is skipped without error. Google Analytics state sits in
 * static fields shared by every instance, and some payload values are read from PreferenceHelper
 * keys at send time.
 */
package com.fenritec.user.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Charge;
import com.fenritec.user.vo.Filters;
import com.fenritec.user.vo.User;
import com.fenritec.user.vo.freemium.FreemiumTier;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Sends app events to Google Analytics, CleverTap and Firebase.
 * Each service is switched on through the {@link Builder}.
 */
public class AnalyticsTracker {
    /**
     * Created on first use by getTracker() and then reused by every instance, since the field is
     * static. It stays null until an instance with analytics on sends a hit or a screen view.
     */
    private static Tracker tracker;
    /**
     * Set by the constructor only when the Builder enabled analytics. getTracker() reads it only
     * while tracker is still null, and every path here that reaches getTracker() first checks
     * analyticsEnabled.
     */
    private static GoogleAnalytics analytics;
    private Context context;
    /**
     * Source of cached user values read at event time: the mobile, email, user id and cancellation
     * count keys. A missing key yields the default passed to each getString or getInt call, which
     * is null for strings and 0 for ints here.
     */
    private PreferenceHelper prefs;
    /**
     * Gate for every Google Analytics send and screen view. It is false by default, so an instance
     * built without enableAnalytics() never touches tracker or analytics.
     */
    private boolean analyticsEnabled;
    private CleverTapAPI clevertap;
    /**
     * True only when the Builder held a non-null CleverTap instance, so clevertap can be
     * dereferenced wherever this flag has been checked first.
     */
    private boolean clevertapEnabled;
    private FirebaseAnalytics firebase;
    /**
     * Checked by sendFirebaseEvent and trackScreen before firebase is used. firebase stays null
     * when this is false.
     */
    private boolean firebaseEnabled;

    /**
     * Copies the Builder's state, taking each client only when its flag is set, so a back end that
     * is off leaves its fields null. The analytics assignment writes a static field: a second
     * tracker built with analytics on replaces the client for all instances, while one built with
     * analytics off leaves the current client alone. Enable calls made on the Builder after
     * build() do not reach this object.
     */
    private AnalyticsTracker(Builder builder) {
        this.context = builder.context;
        this.prefs = builder.prefs;

        if (builder.analyticsEnabled) {
            this.analyticsEnabled = true;
            AnalyticsTracker.analytics = builder.analytics;
        }

        if (builder.clevertapEnabled) {
            this.clevertapEnabled = true;
            this.clevertap = builder.clevertap;
        }

        if (builder.firebaseEnabled) {
            this.firebaseEnabled = true;
            this.firebase = builder.firebase;
        }
    }

    /**
     * Creates the shared Tracker under this instance's lock on the first call and returns the same
     * one afterwards. When Logger.isEnabled() returns false the first tracking id is used,
     * otherwise the second. analytics must already be set before the first call.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            if (("production".equals("production")) &&
                    !Logger.isEnabled()) {
                tracker = analytics.newTracker("UA-00000000-1");
            } else {
                tracker = analytics.newTracker("UA-00000000-2");
            }
            // These two settings run only in the creation branch, so they are applied once to the
            // tracker, not on every call.
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    /**
     * Builds a plain event hit with category, action and label but no value. A null label, as
     * passed by the member and language methods, is handed to the builder unchanged. Nothing is
     * sent when analytics is off.
     */
    private void sendEvent(String category, String action, String label) {
        if (this.analyticsEnabled) {
            getTracker().send(new HitBuilders.EventBuilder().
                    setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Same as sendEvent but adds a numeric value. The payment callers pass the grand total cast to
     * long, which truncates the fraction: 499.99 arrives as 499.
     */
    private void sendTimedEvent(String category, String action, String label, long value) {
        if (this.analyticsEnabled) {
            getTracker().send(new HitBuilders.EventBuilder().
                    setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }

    /**
     * Pushes the event with its properties only when the map has at least one entry; a null or
     * empty map falls back to the name-only push. For example, trackLoggedIn with both mobile and
     * email empty builds an empty map and so sends just the event name. Nothing happens when
     * CleverTap is off.
     */
    private void sendCleverTapEvent(String eventName, HashMap<String, Object> properties) {
        if (this.clevertapEnabled) {
            if (properties != null && properties.size() > 0) {
                clevertap.event.push(eventName, properties);
            } else {
                clevertap.event.push(eventName);
            }
        }
    }

    /**
     * Sends the user's profile fields to CleverTap as a profile update through profile.push. City
     * id is left out when null, and both email keys are left out when the email is null or empty.
     * Any exception raised while building or pushing the map is printed and swallowed, so the
     * caller never sees it. Nothing happens when CleverTap is off or user is null.
     */
    public void setUser(User user) {
        if (this.clevertapEnabled && user != null) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("Identity", user.getUserMobile());
                map.put("Name", user.getUserName());
                map.put("Customer Id", user.getUserId());
                if(user.getUserCityId() != null)
                    map.put("City id", user.getUserCityId());
                // The prefix is joined to the stored mobile as text, so a mobile of 12345 gives
                // +9112345.
                map.put("Phone", "+91" + user.getUserMobile()); // phone with the country code prefix
                // TextUtils.isEmpty treats null and the empty string alike, so both cases skip the
                // two email keys.
                if(!TextUtils.isEmpty(user.getUserEmail())) {
                    map.put("Email id", user.getUserEmail());
                    map.put("Email", user.getUserEmail());
                }

                clevertap.profile.push(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This map must match the one built in setUser, so add any new key to both.
     */
    public void pushUserProfile(User user) {
        if (this.clevertapEnabled && user != null) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("Identity", user.getUserMobile());
                map.put("Name", user.getUserName());
                map.put("Customer Id", user.getUserId());
                if(user.getUserCityId() != null)
                    map.put("City id", user.getUserCityId());
                map.put("Phone", "+91" + user.getUserMobile()); // phone with the country code prefix
                if(!TextUtils.isEmpty(user.getUserEmail())) {
                    map.put("Email id", user.getUserEmail());
                    map.put("Email", user.getUserEmail());
                }
                // The call to onUserLogin here, in place of setUser's profile.push, is the only
                // difference between the two methods.
                clevertap.onUserLogin(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to pushUserProfile, so it also goes through onUserLogin and has the same null and
     * exception handling.
     */
    public void saveUser(User user) {
        pushUserProfile(user);
    }

    /**
     * Hands the FCM token to CleverTap with optIn as its register flag; the two branches make the
     * same call and differ only in that flag. Nothing happens when CleverTap is off, and an
     * exception from the call is printed, not thrown.
     */
    public void updatePushRegistration(String pushToken, boolean optIn) {
        if (this.clevertapEnabled) {
            try {
                if (optIn) {
                    clevertap.data.pushFcmRegistrationId(pushToken, true);
                } else {
                    clevertap.data.pushFcmRegistrationId(pushToken, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes both arguments through unchanged, so whether the token is registered or not depends
     * only on optIn.
     */
    public void unregisterPush(String pushToken, boolean optIn) {
        updatePushRegistration(pushToken, optIn);
    }

    /**
     * Logs the event when Firebase is on. The bundle may be null for events without parameters,
     * which many callers pass. Any exception from logEvent is printed and swallowed.
     */
    private void sendFirebaseEvent(String eventName, Bundle bundle) {
        if (this.firebaseEnabled) {
            try {
                firebase.logEvent(eventName, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each space into an underscore so event names and some values take the underscore form
     * used on the Firebase side: Log In/Sign Up button becomes Log_In/Sign_Up_button. Other
     * characters such as / and : are kept. Null gives null, which callers such as trackScreen pass
     * straight on.
     */
    private String formatEventName(String eventName) {
        if(eventName != null) {
            String formatedName = eventName.replaceAll(" ", "_");
            return formatedName;
        }
        return null;
    }

    public void onUserUpdated(User user) {
        boolean enabled = this.firebaseEnabled;
    }

    public void saveUserSession(User user) {
        onUserUpdated(user);
    }

    public void updateCachedUser(User user) {
        onUserUpdated(user);
    }

    public void setUserProperties(User user) {
        onUserUpdated(user);
    }

    /**
     * Sets the name on the shared tracker before sending the screen view, because the view hit
     * carries no name of its own and takes the name the tracker holds; the name stays set on the
     * tracker afterwards. Firebase gets the same screen name with spaces turned into underscores,
     * along with the activity and the class name. Each back end is checked on its own, so either
     * can run without the other.
     */
    public void trackScreen(Activity activity, String screenName, String className) {
        if (this.analyticsEnabled) {
            // Screen view
            getTracker().setScreenName(screenName);
            getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (this.firebaseEnabled) {
            //Screen firebase
            firebase.setCurrentScreen(activity, formatEventName(screenName), className);
        }
    }

    /**
     * One of two aliases, with logScreenView, that forward unchanged to trackScreen.
     */
    public void trackScreenView(Activity activity, String screenName, String className) {
        trackScreen(activity, screenName, className);
    }

    public void logScreenView(Activity activity, String screenName, String className) {
        trackScreen(activity, screenName, className);
    }

    /**
     * The index goes to Google Analytics as text inside the label (Screen index: 2) and to
     * CleverTap and Firebase as an int value.
     */
    public void trackOnBoardingExit(int onboardingScreenIndex) {
        sendEvent("Clicks", "Onboarding get started",
                "Screen index: " + onboardingScreenIndex);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("On boarding screen index", onboardingScreenIndex);
        sendCleverTapEvent("Onboarding get started", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("On_boarding_screen_index", onboardingScreenIndex);
        sendFirebaseEvent(formatEventName("Onboarding get started"), bundle);
    }

    public void trackLoggedIn(String mobileNo, String email) {
        // Each missing value becomes a single space before the two are joined with a space, so
        // mobile 12345 with no email gives the label 12345 followed by two spaces.
        sendEvent("Clicks", "Logged in", (mobileNo != null ? mobileNo : " ") + " " + (email != null ? email : " "));

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        // CleverTap gets only the non-empty values, while the Firebase bundle below always gets
        // both keys, null values included.
        if(!TextUtils.isEmpty(mobileNo))
            cleverTapMap.put("Mobile number", mobileNo);
        if(!TextUtils.isEmpty(email))
            cleverTapMap.put("Email id", email);
        sendCleverTapEvent("Logged in", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Mobile_number", mobileNo);
        bundle.putString("Email_id", email);
        sendFirebaseEvent(formatEventName("Logged in"), bundle);
    }

    /**
     * Forwards to trackLoggedIn, so it records a Logged in event, not a separate contact event.
     */
    public void updateContact(String mobileNo, String email) {
        trackLoggedIn(mobileNo, email);
    }

    /**
     * Sends no Google Analytics hit, only CleverTap and Firebase. Mobile and email come from the
     * cached preference keys and are null when absent; the CleverTap map still holds both keys
     * then, so the event is pushed with properties.
     */
    public void trackSignedUp() {
        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendCleverTapEvent("Signed up", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendFirebaseEvent(formatEventName("Signed up"), bundle);
    }

    /**
     * Event with no properties: Google Analytics gets an empty label, and CleverTap and Firebase
     * get the name alone through the null map and null bundle.
     */
    public void trackSkipLogin() {
        sendEvent("Clicks", "Skip Login button", "");
        sendCleverTapEvent("Skip Login button", null);
        sendFirebaseEvent(formatEventName("Skip Login button"), null);
    }

    /**
     * The source appears in the Google Analytics label as Source: x and raw under the Source key
     * for CleverTap and Firebase. The Firebase value is not underscored here, unlike in
     * trackLoginClicked().
     */
    public void trackLoginClicked(String source) {
        sendEvent("Clicks", "Log In/Sign Up button", "Source: " + source);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Source", source);
        sendCleverTapEvent("Log In/Sign Up button", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Source", source);
        sendFirebaseEvent(formatEventName("Log In/Sign Up button"), bundle);
    }

    /**
     * This and trackLoginPrompt forward to trackLoginClicked(String), so all three report the same
     * event name with the given source.
     */
    public void trackLoginClick(String source) {
        trackLoginClicked(source);
    }

    public void trackLoginPrompt(String source) {
        trackLoginClicked(source);
    }

    /**
     * The tier name is the whole Google Analytics label and the User Tier value. It is not
     * underscored for Firebase, unlike plan names in the payment methods.
     */
    public void trackUpgradeClicked(String tierName) {

        sendEvent("Clicks", "Account upgrade banner clicked", tierName);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("User Tier", tierName);
        sendCleverTapEvent("Account upgrade banner clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("User_Tier", tierName);
        sendFirebaseEvent(formatEventName("Account upgrade banner clicked"), bundle);
    }

    /**
     * Sends the bare event to all three back ends with an empty Google Analytics label.
     */
    public void trackPrescriptionsOpened() {
        sendEvent("Clicks", "My Prescriptions Viewed", "");

        sendCleverTapEvent("My Prescriptions Viewed", null);

        sendFirebaseEvent(formatEventName("My Prescriptions Viewed"), null);
    }

    /**
     * Reports the same event as trackLoginClicked(String) with the source fixed to "Account Screen".
     * The Firebase value uses the underscore form.
     */
    public void trackLoginClicked() {
        sendEvent("Clicks", "Log In/Sign Up button", "Source: Account Screen");

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Source", "Account Screen");
        sendCleverTapEvent("Log In/Sign Up button", cleverTapMap);

        Bundle bundle = new Bundle();
        // The underscore form is written by hand here, because formatEventName is applied only to
        // the event name.
        bundle.putString("Source", "Account_Screen");
        sendFirebaseEvent(formatEventName("Log In/Sign Up button"), bundle);
    }

    /**
     * Only records the Logout event on each back end; no profile or tracker state is changed.
     */
    public void trackLogoutConfirmed() {
        sendEvent("Clicks", "Logout", "Logout");
        sendCleverTapEvent("Logout", null);
        sendFirebaseEvent(formatEventName("Logout"), null);
    }

    /**
     * Forwards to trackLogoutConfirmed and so only sends the Logout event.
     */
    public void logoutUser() {
        trackLogoutConfirmed();
    }

    /**
     * Passes a null Google Analytics label, unlike the empty string used by most other events
     * without properties.
     */
    public void trackLanguageClicked() {
        sendEvent("Clicks", "Notification language viewed", null);
        sendCleverTapEvent("Notification language viewed", null);
        sendFirebaseEvent(formatEventName("Notification language viewed"), null);
    }

    public void setLanguage(int languageId, String languageName) {
        // The label joins name and id with a space, so a language name x with id 2 gives x 2.
        // CleverTap and Firebase get the name and the id as separate keys, the id as an int.
        sendEvent("Clicks", "Notification language changed", languageName + " " + languageId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Language changed", languageName);
        cleverTapMap.put("Language id", languageId);
        sendCleverTapEvent("Notification language changed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Language_changed", languageName);
        bundle.putInt("Language_id", languageId);
        sendFirebaseEvent(formatEventName("Notification language changed"), bundle);
    }

    public void updateUserInfo(int userId, String userName) {
        // The label puts the id first: id 42 and name guest give 42 guest.
        sendEvent("Clicks", "Profile updated", userId + " " + userName);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("User name", userName);
        cleverTapMap.put("User id", userId);
        sendCleverTapEvent("Profile updated", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("User_name", userName);
        bundle.putInt("User_id", userId);
        sendFirebaseEvent(formatEventName("Profile updated"), bundle);
    }

    /**
     * Bare event on all three back ends with an empty Google Analytics label.
     */
    public void trackCancellationLimitClicked() {
        sendEvent("Clicks", "Account Cancellation Upgrade Banner clicked", "");
        sendCleverTapEvent("Account Cancellation Upgrade Banner clicked", null);
        sendFirebaseEvent(formatEventName("Account Cancellation Upgrade Banner clicked"), null);
    }

    /**
     * The four member methods from here differ only in event name; each passes a null Google
     * Analytics label and no properties.
     */
    public void trackMemberAdded() {
        sendEvent("Clicks", "Profile member added", null);
        sendCleverTapEvent("Profile member added", null);
        sendFirebaseEvent(formatEventName("Profile member added"), null);
    }

    public void trackMemberUpdated() {
        sendEvent("Clicks", "Profile member updated", null);
        sendCleverTapEvent("Profile member updated", null);
        sendFirebaseEvent(formatEventName("Profile member updated"), null);
    }

    public void trackMemberDeleted() {
        sendEvent("Clicks", "Profile member removed", null);
        sendCleverTapEvent("Profile member removed", null);
        sendFirebaseEvent(formatEventName("Profile member removed"), null);
    }

    public void trackMemberVerified() {
        sendEvent("Clicks", "Profile member verified", null);
        sendCleverTapEvent("Profile member verified", null);
        sendFirebaseEvent(formatEventName("Profile member verified"), null);
    }

    /**
     * This method and the next two, for help and about, send to Google Analytics and Firebase
     * only; no CleverTap event is pushed.
     */
    public void trackContactUsClicked() {
        sendEvent("Clicks", "Call us clicked", "");
        sendFirebaseEvent(formatEventName("Call us clicked"), null);
    }

    public void trackHelpUsImproveClicked() {
        sendEvent("Clicks", "Email us clicked", "");
        sendFirebaseEvent(formatEventName("Email us clicked"), null);
    }

    public void trackAboutClicked() {
        sendEvent("Clicks", "About page viewed", "");
        sendFirebaseEvent(formatEventName("About page viewed"), null);
    }

    /**
     * Bare event on all three back ends with an empty Google Analytics label.
     */
    public void trackRateUsClicked() {
        sendEvent("Clicks", "Rate the app clicked", "");
        sendCleverTapEvent("Rate the app clicked", null);
        sendFirebaseEvent(formatEventName("Rate the app clicked"), null);
    }

    /**
     * Bare camera button event on all three back ends with an empty Google Analytics label.
     */
    public void trackFabClicked() {
        sendEvent("Clicks", "Camera button clicked", "");
        sendCleverTapEvent("Camera button clicked", null);
        sendFirebaseEvent(formatEventName("Camera button clicked"), null);
    }

    /**
     * Shares the Add Prescription Clicked name with trackAddPrescriptionFromScreen and
     * trackMyPrescriptionsAddClicked. Only the Google Analytics label, Camera Dialog here, tells
     * this source apart, since CleverTap and Firebase get no properties.
     */
    public void trackAddPrescriptionSelected() {
        sendEvent("Clicks", "Add Prescription Clicked", "Camera Dialog");
        sendCleverTapEvent("Add Prescription Clicked", null);
        sendFirebaseEvent(formatEventName("Add Prescription Clicked"), null);
    }

    /**
     * The Google Analytics hit uses the Camera Events category, and the queue id appears only in
     * its label as Queue Id: 7.
     */
    public void trackQrCodeScanned(int queueId) {
        sendEvent("Camera Events", "QR code scanned", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        // The user id is read from preferences on each call and is 0 when the key is absent; it is
        // read again for the Firebase bundle.
        cleverTapMap.put("User Id", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("QR code scanned", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("User_Id", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("QR code scanned"), bundle);
    }

    /**
     * The Google Analytics label is empty, so the token id reaches only CleverTap and Firebase,
     * together with the cached mobile and email.
     */
    public void trackTokenConfirmed(int tokenId) {
        sendEvent("Clicks", "Token confirmed from reminder", "");

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        cleverTapMap.put("Token id", tokenId);
        sendCleverTapEvent("Token confirmed from reminder", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        bundle.putInt("Token_id", tokenId);
        sendFirebaseEvent(formatEventName("Token confirmed from reminder"), bundle);
    }

    /**
     * Overload for a cancellation from a reminder. The six-argument overload below reports the
     * separate Token canceled event with queue details.
     */
    public void trackTokenCancelled(int tokenId) {
        sendEvent("Clicks", "Token canceled from reminder", "");

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        cleverTapMap.put("Token id", tokenId);
        sendCleverTapEvent("Token canceled from reminder", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        bundle.putInt("Token_id", tokenId);
        sendFirebaseEvent(formatEventName("Token canceled from reminder"), bundle);
    }

    /**
     * Bare event on all three back ends with an empty Google Analytics label.
     */
    public void trackLiveTokensViewed() {
        sendEvent("Clicks", "My tokens viewed", "");
        sendCleverTapEvent("My tokens viewed", null);
        sendFirebaseEvent(formatEventName("My tokens viewed"), null);
    }

    /**
     * Popup upgrade button. The three methods from here differ only in event name and fixed Google
     * Analytics label, and none send properties.
     */
    public void trackBecomeMemberClicked() {
        sendEvent("Clicks", "App Launch Upgrade v2 button clicked", "App Launch Popup v2");
        sendCleverTapEvent("App Launch Upgrade v2 button clicked", null);
        sendFirebaseEvent(formatEventName("App Launch Upgrade v2 button clicked"), null);
    }

    public void trackRemindMeLaterClicked() {
        sendEvent("Clicks", "App launch popup remind later button clicked", "App Launch Popup v2 remind later");
        sendCleverTapEvent("App launch popup remind later button clicked", null);
        sendFirebaseEvent(formatEventName("App launch popup remind later button clicked"), null);
    }

    public void trackUpgradeCardClosed() {
        sendEvent("Clicks", "App launch popup close clicked", "App Launch Popup v2 close");
        sendCleverTapEvent("App launch popup close clicked", null);
        sendFirebaseEvent(formatEventName("App launch popup close clicked"), null);
    }

    public void trackLiveStatusViewed(String businessName, String queueName, int queueId, int tokenId, int tokenNumber, String viewedFrom) {
        // The label always carries the token id, even when it is 0: queue Q1 with id 12 and no
        // token gives Q1 12 TokenId: 0.
        sendEvent("Clicks", "Live status viewed", queueName + " " + queueId + " TokenId: " + tokenId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        // CleverTap drops Token id when it is 0 and Viewed from when it is null or empty, but the
        // Firebase bundle below always carries both. So for a zero token Firebase shows Token_id 0
        // where CleverTap has no key.
        if(tokenId != 0)
            cleverTapMap.put("Token id", tokenId);
        cleverTapMap.put("Token number", tokenNumber);
        if(!TextUtils.isEmpty(viewedFrom))
            cleverTapMap.put("Viewed from", viewedFrom);
        sendCleverTapEvent("Live status viewed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putInt("Token_id", tokenId);
        bundle.putInt("Token_number", tokenNumber);
        bundle.putString("Viewed_from", viewedFrom);
        sendFirebaseEvent(formatEventName("Live status viewed"), bundle);
    }

    /**
     * viewedFrom reaches only the Google Analytics label; CleverTap and Firebase get the bare
     * event.
     */
    public void trackLiveStatusRefreshed(String viewedFrom) {
        sendEvent("Menu", "Live status refreshed", viewedFrom);
        sendCleverTapEvent("Live status refreshed", null);
        sendFirebaseEvent(formatEventName("Live status refreshed"), null);
    }

    /**
     * Unlike trackLiveStatusViewed, every key is sent without checks, so a null canceledFromView
     * or a zero token id still goes into both the CleverTap map and the bundle.
     */
    public void trackTokenCancelled(String businessName, String queueName, int queueId, int tokenId,
                                   int tokenNumber, String canceledFromView) {
        sendEvent("Clicks", "Token canceled", queueName + " " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        cleverTapMap.put("Token id", tokenId);
        cleverTapMap.put("Token number", tokenNumber);
        cleverTapMap.put("Canceled from view", canceledFromView);
        sendCleverTapEvent("Token canceled", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putInt("Token_id", tokenId);
        bundle.putInt("Token_number", tokenNumber);
        bundle.putString("Canceled_from_view", canceledFromView);
        sendFirebaseEvent(formatEventName("Token canceled"), bundle);
    }

    /**
     * The queue id is text in the Google Analytics label (Queue Id: 7) and an int value in
     * CleverTap and Firebase; the reschedule, ETA and directions methods follow the same pattern.
     */
    public void trackCancelClick(int queueId) {
        sendEvent("Clicks", "Cancel Booking clicked", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("Cancel Booking clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("Cancel Booking clicked"), bundle);
    }

    public void trackCancellationPolicy(boolean isBeforeThreshold, int cancellationLimit) {
        // Read from preferences and 0 when the key is absent; it is used only when
        // isBeforeThreshold is false.
        int cancellationCount = prefs.getInt("com.fenritec.user.data.user_cancellation_count", 0);

        // Before the threshold every back end gets a fixed text; after it the stored count is set
        // against the passed limit. With a count of 3 and a limit of 5, Google Analytics and
        // CleverTap get 3 out of 5.
        sendEvent("Cancellation Events", "Token Cancel Confirmation", isBeforeThreshold ? "Before Threshold" : cancellationCount + " out of " + cancellationLimit);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        if(isBeforeThreshold) {
            cleverTapMap.put("Cancellation Count", "Before Threshold");
        }else {
            cleverTapMap.put("Cancellation Count", cancellationCount + " out of " + cancellationLimit);
        }
        sendCleverTapEvent("Token Cancel Confirmation", cleverTapMap);

        Bundle bundle = new Bundle();
        if(isBeforeThreshold) {
            bundle.putString("Cancellation_Count", "Before_Threshold");
        }else {
            // The Firebase text is built with underscores directly, not by formatEventName, so the
            // same case gives 3_out_of_5.
            bundle.putString("Cancellation_Count", cancellationCount + "_out_of_" + cancellationLimit);
        }
        sendFirebaseEvent(formatEventName("Token Cancel Confirmation"), bundle);
    }

    /**
     * Mirrors trackCancelClick under the reschedule event name, with the same text and int forms
     * of the queue id.
     */
    public void trackRescheduleClick(int queueId) {
        sendEvent("Clicks", "Reschedule Booking clicked", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("Reschedule Booking clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("Reschedule Booking clicked"), bundle);
    }

    /**
     * Bare event under the Menu category with an empty label.
     */
    public void trackTokenRescheduled() {
        sendEvent("Menu", "Token rescheduled", "");
        sendCleverTapEvent("Token rescheduled", null);
        sendFirebaseEvent(formatEventName("Token rescheduled"), null);
    }

    public void trackTokenRescheduleConfirmation(boolean isBeforeThreshold) {
        int cancellationCount = prefs.getInt("com.fenritec.user.data.user_cancellation_count", 0);
        // Unlike trackCancellationPolicy, the limit is read from UserStore here instead of
        // being passed in.
        int cancellationLimit = UserStore.getCancellationLimit2(prefs);

        // Same text rules as trackCancellationPolicy: 2 stored cancellations against a limit of 4
        // give 2 out of 4, or 2_out_of_4 for Firebase.
        sendEvent("Cancellation Events", "Token Reschedule Confirmation", isBeforeThreshold ? "Before Threshold" : cancellationCount + " out of " + cancellationLimit);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        if(isBeforeThreshold) {
            cleverTapMap.put("Cancellation Count", "Before Threshold");
        }else {
            cleverTapMap.put("Cancellation Count", cancellationCount + " out of " + cancellationLimit);
        }
        sendCleverTapEvent("Token Reschedule Confirmation", cleverTapMap);

        Bundle bundle = new Bundle();
        if(isBeforeThreshold) {
            bundle.putString("Cancellation_Count", "Before_Threshold");
        }else {
            bundle.putString("Cancellation_Count", cancellationCount + "_out_of_" + cancellationLimit);
        }
        sendFirebaseEvent(formatEventName("Token Reschedule Confirmation"), bundle);
    }

    public void trackAddPrescriptionFromScreen(boolean isFromHistoryToken) {
        // Google Analytics gets the spaced screen name as its label, while CleverTap and Firebase
        // get the underscored form under a lowercase source key.
        sendEvent("Clicks", "Add Prescription Clicked", isFromHistoryToken ? "History Token Screen" : "Live Token Screen");

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("source", isFromHistoryToken ? "History_Token_Screen" : "Live_Token_Screen");
        sendCleverTapEvent("Add Prescription Clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("source", isFromHistoryToken ? "History_Token_Screen" : "Live_Token_Screen");
        sendFirebaseEvent(formatEventName("Add Prescription Clicked"), bundle);
    }

    /**
     * Bare event under the ETA Events category with a fixed label.
     */
    public void trackEtaShown() {
        sendEvent("ETA Events", "ETA Viewed", "ETA viewed");
        sendCleverTapEvent("ETA Viewed", null);
        sendFirebaseEvent(formatEventName("ETA Viewed"), null);
    }

    /**
     * The queue id goes in the label as text and as an int value elsewhere, under the ETA Events
     * category.
     */
    public void trackEtaRefreshed(int queueId) {
        sendEvent("ETA Events", "ETA Refreshed", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("ETA Refreshed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("ETA Refreshed"), bundle);
    }

    /**
     * Directions click with the queue id, in the same text and int forms as the cancel and ETA
     * events.
     */
    public void trackDirections(int queueId) {
        sendEvent("Clicks", "View Directions Clicked", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("View Directions Clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("View Directions Clicked"), bundle);
    }

    /**
     * Token-level feed event with both queue and token ids. trackLiveFeedShownFromProfile reports
     * the queue-level Queue Feed Viewed event with only a queue id.
     */
    public void trackLiveFeedShownFromBooking(int queueId, int tokenId) {
        sendEvent("Queue Feed Events", "Token Feed Viewed", "Queue Id: " + queueId + " Token Id: " + tokenId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        cleverTapMap.put("Token Id", tokenId);
        sendCleverTapEvent("Token Feed Viewed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        bundle.putInt("Token_Id", tokenId);
        sendFirebaseEvent(formatEventName("Token Feed Viewed"), bundle);
    }

    /**
     * Upgrade click from the token feed, carrying the same queue and token ids as
     * trackLiveFeedShownFromBooking.
     */
    public void trackLiveFeedUpgradeFromBooking(int queueId, int tokenId) {
        sendEvent("Clicks", "Token Feed Upgrade v2 button clicked", "Queue Id: " + queueId + " Token Id: " + tokenId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        cleverTapMap.put("Token Id", tokenId);
        sendCleverTapEvent("Token Feed Upgrade v2 button clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        bundle.putInt("Token_Id", tokenId);
        sendFirebaseEvent(formatEventName("Token Feed Upgrade v2 button clicked"), bundle);
    }

    public void trackBookmarkChanged(int queueId, int bookmarked) {
        // Google Analytics gets a timed hit whose label is the literal Queue Id and whose value is
        // the queue id, so the bookmark direction is not in that hit.
        sendTimedEvent("Bookmark Events", "Queue Bookmarked", "Queue Id", queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("User Id", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        cleverTapMap.put("Queue Id", queueId);
        // Only bookmarked == 1 counts as added; 0 or any other value is reported as a removal.
        // Firebase gets Removed_bookmark, the underscored form.
        cleverTapMap.put("Action", (bookmarked == 1) ? "Bookmarked" : "Removed bookmark");
        sendCleverTapEvent("Queue Bookmarked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("User_Id", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        bundle.putInt("Queue_Id", queueId);
        bundle.putString("Action", (bookmarked == 1) ? "Bookmarked" : "Removed_bookmark");
        sendFirebaseEvent(formatEventName("Queue Bookmarked"), bundle);
    }

    /**
     * Sends the business and queue names and ids with the cached mobile and email.
     * trackProfileViewed and trackTokenScheduled build the same payload under other event names.
     */
    public void trackJoinClicked(String businessName, String queueName, int businessId, int queueId) {
        sendEvent("Clicks", "Join clicked", queueName + " " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Business id", businessId);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendCleverTapEvent("Join clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putInt("Business_id", businessId);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendFirebaseEvent(formatEventName("Join clicked"), bundle);
    }

    /**
     * Same payload as trackJoinClicked, but the Google Analytics hit uses the List item clicks
     * category.
     */
    public void trackProfileViewed(String businessName, String queueName, int businessId, int queueId) {
        sendEvent("List item clicks", "Business viewed", queueName + " " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Business id", businessId);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendCleverTapEvent("Business viewed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putInt("Business_id", businessId);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendFirebaseEvent(formatEventName("Business viewed"), bundle);
    }

    public void trackTokenCreated(String businessName, String queueName, int businessId, int queueId, int tokenId, boolean joinLater) {
        // The response ids in trackTokenMismatch are reported next to the requested ones, but
        // this success event sends only the requested queue and token ids.
        sendEvent("Clicks", "Q joined successfully", queueName + " " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Business id", businessId);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        // joinLater is stored as a boolean in both CleverTap and Firebase.
        cleverTapMap.put("Is join later", joinLater);
        cleverTapMap.put("Token id", tokenId);
        // This is whole seconds since FenritecApplication.launchTime, and the long division
        // truncates: 95,800 ms gives 95. The value is computed again for Firebase, so the two can
        // differ by one if a second boundary passes between the calls.
        cleverTapMap.put("Launch to Q join time", (DateUtils.getCurrentTimeMillis() - FenritecApplication.launchTime) / 1000L); //seconds
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendCleverTapEvent("Q joined successfully", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putInt("Business_id", businessId);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putBoolean("Is_join_later", joinLater);
        bundle.putInt("Token_id", tokenId);
        bundle.putLong("Launch_to_Q_join_time", (DateUtils.getCurrentTimeMillis() - FenritecApplication.launchTime) / 1000L); //seconds
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendFirebaseEvent(formatEventName("Q joined successfully"), bundle);
    }

    /**
     * Reports a failed join with the requested queue and token ids next to the queue and user ids
     * from the response; the Google Analytics label carries only the requested queue name and id.
     */
    public void trackTokenMismatch(String businessName, String queueName, int businessId, int queueId, int tokenId,
                                     boolean joinLater, int queueIdInResponse, int userIdInResponse) {
        sendEvent("Clicks", "Q joined failed", queueName + " " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Business id", businessId);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        cleverTapMap.put("Is join later", joinLater);
        cleverTapMap.put("Token id", tokenId);
        cleverTapMap.put("Queue id in response", queueIdInResponse);
        cleverTapMap.put("User id in response", userIdInResponse);
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendCleverTapEvent("Q joined failed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putInt("Business_id", businessId);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putBoolean("Is_join_later", joinLater);
        bundle.putInt("Token_id", tokenId);
        bundle.putInt("Queue_id_in_response", queueIdInResponse);
        bundle.putInt("User_id_in_response", userIdInResponse);
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendFirebaseEvent(formatEventName("Q joined failed"), bundle);
    }

    /**
     * Same payload as trackJoinClicked under the Token scheduled name.
     */
    public void trackTokenScheduled(String businessName, String queueName, int businessId, int queueId) {
        sendEvent("Clicks", "Token scheduled", queueName + " " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Business name", businessName);
        cleverTapMap.put("Business id", businessId);
        cleverTapMap.put("Queue name", queueName);
        cleverTapMap.put("Queue id", queueId);
        cleverTapMap.put("Mobile number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        cleverTapMap.put("Email id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendCleverTapEvent("Token scheduled", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Business_name", businessName);
        bundle.putInt("Business_id", businessId);
        bundle.putString("Queue_name", queueName);
        bundle.putInt("Queue_id", queueId);
        bundle.putString("Mobile_number", prefs.getString("com.fenritec.user.data.user.mobile", null));
        bundle.putString("Email_id", prefs.getString("com.fenritec.user.data.user.email", null));
        sendFirebaseEvent(formatEventName("Token scheduled"), bundle);
    }

    /**
     * Unlike the token events, the user id comes from the caller, not from preferences.
     */
    public void trackPricingUpgradeClicked(String tierName, int userId) {
        sendEvent("Clicks", "Pricing page upgrade clicked", "Tier: " + tierName);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Tier", tierName);
        cleverTapMap.put("User Id", userId);
        sendCleverTapEvent("Pricing page upgrade clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Tier", tierName);
        bundle.putInt("User_Id", userId);
        sendFirebaseEvent(formatEventName("Pricing page upgrade clicked"), bundle);
    }

    /**
     * source is sent only as the Google Analytics label, under the Menu category.
     */
    public void trackMenuItemViewed(String source) {
        sendEvent("Menu", "Token notifications check", source);
        sendCleverTapEvent("Token notifications check", null);
        sendFirebaseEvent(formatEventName("Token notifications check"), null);
    }

    /**
     * Queue-level feed event carrying only the queue id.
     */
    public void trackLiveFeedShownFromProfile(int queueId) {
        sendEvent("Queue Feed Events", "Queue Feed Viewed", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("Queue Feed Viewed", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("Queue Feed Viewed"), bundle);
    }

    /**
     * Upgrade click from the queue feed, with the queue id as the only value.
     */
    public void trackLiveFeedUpgradeFromProfile(int queueId) {
        sendEvent("Clicks", "Queue Feed Upgrade v2 button clicked", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);
        sendCleverTapEvent("Queue Feed Upgrade v2 button clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);
        sendFirebaseEvent(formatEventName("Queue Feed Upgrade v2 button clicked"), bundle);
    }

    /**
     * Bare event with a fixed Google Analytics label on all three back ends.
     */
    public void trackTermsClicked() {
        sendEvent("Clicks", "Freemium Terms and Conditions clicked", "Terms and conditions");
        sendCleverTapEvent("Freemium Terms and Conditions clicked", null);
        sendFirebaseEvent(formatEventName("Freemium Terms and Conditions clicked"), null);
    }

    public void trackPaymentInitiated(Business business, Charge businessCharge, Charge charge, FreemiumTier freemiumTier, double grandTotal, int userId, String gzId) {
        // The label is the plan name when both charge and tier are present, otherwise the queue
        // name when business is present, otherwise empty. The value is the grand total cast to
        // long, so 249.75 becomes 249.
        sendTimedEvent("Payment Events", "Payment Started", charge != null && freemiumTier != null ? freemiumTier.getName() : business != null ? business.getQueueName() : "", (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        Bundle bundle = new Bundle();

        // Each optional object adds its own keys only when non-null, while grand total, user id
        // and gateway id below are always sent.
        if (businessCharge != null) {
            cleverTapMap.put("Business Amount", businessCharge.getAmount());
            bundle.putDouble("Business_Amount", businessCharge.getAmount());
        }

        if (charge != null) {
            if (freemiumTier != null) {
                cleverTapMap.put("Plan Name", freemiumTier.getName());
                // The plan name is underscored only in the bundle; CleverTap gets it as is.
                bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
            }

            cleverTapMap.put("Amount", charge.getAmount());
            bundle.putDouble("Amount", charge.getAmount());
        }

        if (business != null) {
            cleverTapMap.put("Queue Name", business.getQueueName());
            bundle.putString("Queue_Name", business.getQueueName());
        }

        cleverTapMap.put("Grand Total", grandTotal);
        bundle.putDouble("Grand_Total", grandTotal);

        cleverTapMap.put("User Id", userId);
        bundle.putInt("User_Id", userId);

        cleverTapMap.put("Gateway", gzId);
        bundle.putString("Gateway", gzId);

        sendCleverTapEvent("Payment Started", cleverTapMap);
        sendFirebaseEvent(formatEventName("Payment Started"), bundle);
    }

    public void trackFreemiumPaymentInitiated(Charge charge, FreemiumTier freemiumTier, String service, double grandTotal, int userId, String gzId) {
        // service is always the Google Analytics label, even when the plan group below is left
        // out.
        sendTimedEvent("Freemium Events", "Freemium Payment Started", service, (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        // Plan name, charge amount and service are sent as a group only when both charge and tier
        // are non-null.
        if (charge != null && freemiumTier != null) {
            cleverTapMap.put("Plan Name", freemiumTier.getName());
            cleverTapMap.put("Amount", charge.getAmount());
            cleverTapMap.put("Feature", service);
        }
        cleverTapMap.put("Grand Total", grandTotal);
        cleverTapMap.put("User Id", userId);
        cleverTapMap.put("Gateway", gzId);
        sendCleverTapEvent("Freemium Payment Started", cleverTapMap);

        Bundle bundle = new Bundle();
        if (charge != null && freemiumTier != null) {
            bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
            bundle.putDouble("Amount", charge.getAmount());
            bundle.putString("Feature", service);
        }
        bundle.putDouble("Grand_Total", grandTotal);
        bundle.putInt("User_Id", userId);
        bundle.putString("Gateway", gzId);
        sendFirebaseEvent(formatEventName("Freemium Payment Started"), bundle);
    }

    public void trackPaymentSuccess(int paymentFor, Business business, FreemiumTier freemiumTier, double grandTotal, int userId, String gzId) {
        // The label is the plan name when paymentFor is 2 and a tier is given, otherwise the queue
        // id as text when business is present, otherwise the word Freemium.
        sendTimedEvent("Payment Events", "Payment Success", paymentFor == 2 && freemiumTier != null ? freemiumTier.getName() : business != null ? String.valueOf(business.getQueueId()) : "Freemium", (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        Bundle bundle = new Bundle();

        // Amount here is the grand total passed in, not a charge amount.
        cleverTapMap.put("Amount", grandTotal);
        bundle.putDouble("Amount", grandTotal);

        if (business != null) {
            cleverTapMap.put("Queue Name", business.getQueueName());
            bundle.putString("Queue_Name", business.getQueueName());

            cleverTapMap.put("Queue Id", business.getQueueId());
            bundle.putInt("Queue_Id", business.getQueueId());
        }

        if (paymentFor == 2 && freemiumTier != null) {
            cleverTapMap.put("Plan Name", freemiumTier.getName());
            bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
        }

        cleverTapMap.put("User Id", userId);
        bundle.putInt("User_Id", userId);

        cleverTapMap.put("Gateway", gzId);
        bundle.putString("Gateway", gzId);

        sendCleverTapEvent("Payment Success", cleverTapMap);
        sendFirebaseEvent(formatEventName("Payment Success"), bundle);
    }

    public void trackPaymentFailed(int paymentFor, Business business, FreemiumTier freemiumTier, double grandTotal, int userId, String gzId) {
        // The label falls back to the user id as text, not the queue id that trackPaymentSuccess
        // uses: paymentFor 1 with user 42 gives 42.
        sendTimedEvent("Payment Events", "Payment Failure", paymentFor == 2 && freemiumTier != null ? freemiumTier.getName() : String.valueOf(userId), (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        Bundle bundle = new Bundle();

        cleverTapMap.put("Amount", grandTotal);
        bundle.putDouble("Amount", grandTotal);

        if (business != null) {

            cleverTapMap.put("Queue Name", business.getQueueName());
            bundle.putString("Queue_Name", business.getQueueName());

            cleverTapMap.put("Queue Id", business.getQueueId());
            bundle.putInt("Queue_Id", business.getQueueId());
        }

        if (paymentFor == 2 && freemiumTier != null) {
            cleverTapMap.put("Plan Name", freemiumTier.getName());
            bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
        }

        cleverTapMap.put("User Id", userId);
        bundle.putInt("User_Id", userId);

        cleverTapMap.put("Gateway", gzId);
        bundle.putString("Gateway", gzId);

        sendCleverTapEvent("Payment Failure", cleverTapMap);
        sendFirebaseEvent(formatEventName("Payment Failure"), bundle);
    }

    /**
     * freemiumTier must be non-null, since getName() is called on it without a check. service may
     * be null and is then stored as null.
     */
    public void trackFreemiumPaymentSuccess(FreemiumTier freemiumTier, String service, double grandTotal, int userId, String gzId) {
        sendTimedEvent("Freemium Events", "Freemium Payment Success", service, (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Amount", grandTotal);
        cleverTapMap.put("Plan Name", freemiumTier.getName());
        cleverTapMap.put("Feature", service);
        cleverTapMap.put("User Id", userId);
        cleverTapMap.put("Gateway", gzId);
        sendCleverTapEvent("Freemium Payment Success", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putDouble("Amount", grandTotal);
        bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
        bundle.putString("Feature", service);
        bundle.putInt("User_Id", userId);
        bundle.putString("Gateway", gzId);
        sendFirebaseEvent(formatEventName("Freemium Payment Success"), bundle);
    }

    /**
     * Same payload as trackFreemiumPaymentSuccess under the failure name, with the same need for a
     * non-null freemiumTier.
     */
    public void trackFreemiumPaymentFailed(FreemiumTier freemiumTier, String service, double grandTotal, int userId, String gzId) {
        sendTimedEvent("Freemium Events", "Freemium Payment Failure", service, (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Amount", grandTotal);
        cleverTapMap.put("Plan Name", freemiumTier.getName());
        cleverTapMap.put("Feature", service);
        cleverTapMap.put("User Id", userId);
        cleverTapMap.put("Gateway", gzId);
        sendCleverTapEvent("Freemium Payment Failure", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putDouble("Amount", grandTotal);
        bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
        bundle.putString("Feature", service);
        bundle.putInt("User_Id", userId);
        bundle.putString("Gateway", gzId);
        sendFirebaseEvent(formatEventName("Freemium Payment Failure"), bundle);
    }

    public void trackPaymentRetry(int paymentFor, Business business, FreemiumTier freemiumTier, double grandTotal, int userId, String gzId) {
        // This uses the same label rule as trackPaymentFailed: plan name, otherwise the user id
        // as text.
        sendTimedEvent("Payment Events", "Payment Retry clicked", paymentFor == 2 && freemiumTier != null ? freemiumTier.getName() : String.valueOf(userId), (long) grandTotal);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        Bundle bundle = new Bundle();

        cleverTapMap.put("Amount", grandTotal);
        bundle.putDouble("Amount", grandTotal);

        if (business != null) {
            cleverTapMap.put("Queue Name", business.getQueueName());
            bundle.putString("Queue_Name", business.getQueueName());

            cleverTapMap.put("Queue Id", business.getQueueId());
            bundle.putInt("Queue_Id", business.getQueueId());
        }

        if (paymentFor == 2 && freemiumTier != null) {
            cleverTapMap.put("Plan Name", freemiumTier.getName());
            bundle.putString("Plan_Name", formatEventName(freemiumTier.getName()));
        }

        cleverTapMap.put("User Id", userId);
        bundle.putInt("User_Id", userId);

        cleverTapMap.put("Gateway", gzId);
        bundle.putString("Gateway", gzId);

        sendCleverTapEvent("Payment Retry clicked", cleverTapMap);
        sendFirebaseEvent(formatEventName("Payment Retry clicked"), bundle);
    }

    /**
     * Reports Prescription Saved for a queue. The key is Queue id with a lowercase id, unlike the
     * Queue Id keys of the cancel and ETA events.
     */
    public void markQueueUploaded(int queueId) {
        sendEvent("Prescription Events", "Prescription Saved", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue id", queueId);
        sendCleverTapEvent("Prescription Saved", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_id", queueId);
        sendFirebaseEvent(formatEventName("Prescription Saved"), bundle);
    }

    /**
     * Sends to Google Analytics and CleverTap only; no Firebase event is logged for this source.
     */
    public void trackMyPrescriptionsAddClicked() {
        sendEvent("Clicks", "Add Prescription Clicked", "My Prescriptions");

        sendCleverTapEvent("Add Prescription Clicked", null);

    }

    /**
     * Bare event with an empty Google Analytics label on all three back ends.
     */
    public void trackPrescriptionsUpgradeBannerClicked() {
        sendEvent("Clicks", "Prescriptions Upgrade Banner clicked", "");
        sendCleverTapEvent("Prescriptions Upgrade Banner clicked", null);
        sendFirebaseEvent(formatEventName("Prescriptions Upgrade Banner clicked"), null);
    }

    /**
     * The three prescription log methods from here use the event name as their Google Analytics
     * label as well.
     */
    public void logPrescriptionViewed() {
        sendEvent("Prescription Events", "Prescription Viewed", "Prescription Viewed");
        sendCleverTapEvent("Prescription Viewed", null);
        sendFirebaseEvent(formatEventName("Prescription Viewed"), null);
    }

    public void logPrescriptionDeleted() {
        sendEvent("Prescription Events", "Prescription Deleted", "Prescription Deleted");
        sendCleverTapEvent("Prescription Deleted", null);
        sendFirebaseEvent(formatEventName("Prescription Deleted"), null);
    }

    public void logPrescriptionEdited() {
        sendEvent("Prescription Events", "Prescription Edited", "Prescription Edited");
        sendCleverTapEvent("Prescription Edited", null);
        sendFirebaseEvent(formatEventName("Prescription Edited"), null);
    }

    /**
     * Bare event with a fixed popup label on all three back ends.
     */
    public void logPrescriptionUpgradeClicked() {
        sendEvent("Clicks", "Prescriptions Upgrade Popup clicked", "Prescription Upgrade Popup");
        sendCleverTapEvent("Prescriptions Upgrade Popup clicked", null);
        sendFirebaseEvent(formatEventName("Prescriptions Upgrade Popup clicked"), null);
    }

    /**
     * The tier name goes in the Google Analytics label as Tier: x and raw under the Tier key.
     * trackConfirmPremiumSlot differs only in event name.
     */
    public void trackConfirmRegularSlot(String tierName) {
        sendEvent("Clicks", "Confirm Regular Slot", "Tier: " + tierName);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Tier", tierName);

        sendCleverTapEvent("Confirm Regular Slot", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Tier", tierName);

        sendFirebaseEvent(formatEventName("Confirm Regular Slot"), bundle);
    }

    public void trackConfirmPremiumSlot(String tierName) {
        sendEvent("Clicks", "Confirm Premium Slot", "Tier: " + tierName);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Tier", tierName);

        sendCleverTapEvent("Confirm Premium Slot", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Tier", tierName);

        sendFirebaseEvent(formatEventName("Confirm Premium Slot"), bundle);
    }

    /**
     * Queue id in label text and as an int value, as in the other banner events.
     */
    public void trackTimeslotsCancellationBannerClicked(int queueId) {
        sendEvent("Clicks", "Timeslots Cancellation Upgrade Banner clicked", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);

        sendCleverTapEvent("Timeslots Cancellation Upgrade Banner clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);

        sendFirebaseEvent(formatEventName("Timeslots Cancellation Upgrade Banner clicked"), bundle);
    }

    /**
     * The three upgrade popup methods from here each send a bare event with a fixed label.
     */
    public void logAdvanceBookingUpgradeClicked() {
        sendEvent("Clicks", "Advance Booking Upgrade Popup clicked", "Advance Booking Upgrade Popup");
        sendCleverTapEvent("Advance Booking Upgrade Popup clicked", null);
        sendFirebaseEvent(formatEventName("Advance Booking Upgrade Popup clicked"), null);
    }

    public void logCancellationBannerUpgradeClicked() {
        sendEvent("Clicks", "Booking blocked upgrade popup clicked", "Booking blocked Upgrade Popup");
        sendCleverTapEvent("Booking blocked upgrade popup clicked", null);
        sendFirebaseEvent(formatEventName("Booking blocked upgrade popup clicked"), null);
    }

    public void logCancellationUpgradeClicked() {
        sendEvent("Clicks", "Cancellation Upgrade Popup clicked", "Cancellation Upgrade Popup");
        sendCleverTapEvent("Cancellation Upgrade Popup clicked", null);
        sendFirebaseEvent(formatEventName("Cancellation Upgrade Popup clicked"), null);
    }

    /**
     * Vertical is always sent; each filter field adds its key only when it is set. CleverTap gets
     * the tag, latitude and longitude as objects, while the bundle gets their toString() text.
     */
    public void trackFiltersApplied(String vertical, Filters filters) {
        sendEvent("Clicks", "Filter applied", vertical);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Vertical", vertical);

        Bundle bundle = new Bundle();
        bundle.putString("Vertical", vertical);

        if (filters != null) {
            if (filters.getSelectedTagId() != null) {
                cleverTapMap.put("tags", filters.getSelectedTagId());
                bundle.putString("tags", filters.getSelectedTagId().toString());
            }

            // Empty location collections are skipped along with null ones, so no empty location
            // key is sent.
            if (filters.getSelectedLocationIds() != null && filters.getSelectedLocationIds().size() > 0) {
                String locationIds = "";
                Iterator<Integer> locations = filters.getSelectedLocationIds().iterator();
                // Joins ids with commas and no trailing comma: a collection iterating 4, 7, 9
                // gives 4,7,9. The order follows the collection's iterator.
                while (locations.hasNext()) {
                    locationIds += locations.next();
                    if (locations.hasNext())
                        locationIds += ",";
                }
                cleverTapMap.put("location", locationIds);
                bundle.putString("location", locationIds);
            }

            if (filters.getLatitude() != null) {
                cleverTapMap.put("latitude", filters.getLatitude());
                bundle.putString("latitude", filters.getLatitude().toString());
            }

            if (filters.getLongitude() != null) {
                cleverTapMap.put("longitude", filters.getLongitude());
                bundle.putString("longitude", filters.getLongitude().toString());
            }
        }

        sendCleverTapEvent("Filter applied", cleverTapMap);

        sendFirebaseEvent(formatEventName("Filter applied"), bundle);
    }

    /**
     * Queue id in label text and as an int value.
     */
    public void trackWifiUpgradeClicked(int queueId) {
        sendEvent("Clicks", "Wifi upgrade banner clicked", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);

        sendCleverTapEvent("Wifi upgrade banner clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);

        sendFirebaseEvent(formatEventName("Wifi upgrade banner clicked"), bundle);
    }

    /**
     * Banner event without properties. trackWifiRescanClicked and connectWifi follow the same
     * shape under other names.
     */
    public void trackWifiConnectClicked() {
        sendEvent("Clicks", "Wifi available banner clicked", "");

        sendCleverTapEvent("Wifi available banner clicked", null);
        sendFirebaseEvent(formatEventName("Wifi available banner clicked"), null);
    }

    public void trackWifiRescanClicked() {
        sendEvent("Clicks", "Wifi scan again banner clicked", "");

        sendCleverTapEvent("Wifi scan again banner clicked", null);
        sendFirebaseEvent(formatEventName("Wifi scan again banner clicked"), null);
    }

    /**
     * Uses the WiFi Events category, as does trackWifiConnectFailed; both carry the queue id.
     */
    public void trackWifiConnected(int queueId) {
        sendEvent("WiFi Events", "Wifi connected successfully", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);

        sendCleverTapEvent("Wifi connected successfully", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);

        sendFirebaseEvent(formatEventName("Wifi connected successfully"), bundle);
    }

    public void trackWifiConnectFailed(int queueId) {
        sendEvent("WiFi Events", "Wifi failed to connect", "Queue Id: " + queueId);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Queue Id", queueId);

        sendCleverTapEvent("Wifi failed to connect", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putInt("Queue_Id", queueId);

        sendFirebaseEvent(formatEventName("Wifi failed to connect"), bundle);
    }

    /**
     * Popup button, separate from the banner event that trackWifiConnectClicked sends.
     */
    public void connectWifi() {
        sendEvent("Clicks", "Wifi available popup connect clicked", "Wifi Available Popup");
        sendCleverTapEvent("Wifi available popup connect clicked", null);
        sendFirebaseEvent(formatEventName("Wifi available popup connect clicked"), null);
    }

    public void trackOfferLinkClicked(int grabOfferSource) {
        // Only sources 1 and 3 map to a text; any other value leaves the source empty and still
        // sends the event. Firebase gets the underscored form, so 1 becomes Source:_Home_screen.
        String sourceToShow = "";
        if(grabOfferSource == 1)
            sourceToShow = "Source: Home screen";
        else if(grabOfferSource == 3)
            sourceToShow = "Source: Post payment screen";

        sendEvent("Clicks", "Offer link clicked", sourceToShow);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Source", sourceToShow);

        sendCleverTapEvent("Offer link clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Source", formatEventName(sourceToShow));

        sendFirebaseEvent(formatEventName("Offer link clicked"), bundle);
    }

    /**
     * Same source rule and underscored Firebase value as trackOfferLinkClicked.
     */
    public void trackOfferOpened(int grabOfferSource) {
        String sourceToShow = "";
        if(grabOfferSource == 1)
            sourceToShow = "Source: Home screen";
        else if(grabOfferSource == 3)
            sourceToShow = "Source: Post payment screen";

        sendEvent("Clicks", "Offers cashback clicked", sourceToShow);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Source", sourceToShow);

        sendCleverTapEvent("Offers cashback clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Source", formatEventName(sourceToShow));

        sendFirebaseEvent(formatEventName("Offers cashback clicked"), bundle);
    }

    /**
     * Same source rule and underscored Firebase value as trackOfferLinkClicked.
     */
    public void trackCouponRequested(int grabOfferSource) {
        String sourceToShow = "";
        if(grabOfferSource == 1)
            sourceToShow = "Source: Home screen";
        else if(grabOfferSource == 3)
            sourceToShow = "Source: Post payment screen";

        sendEvent("Clicks", "Offers coupon code clicked", sourceToShow);

        HashMap<String, Object> cleverTapMap = new HashMap<>();
        cleverTapMap.put("Source", sourceToShow);

        sendCleverTapEvent("Offers coupon code clicked", cleverTapMap);

        Bundle bundle = new Bundle();
        bundle.putString("Source", formatEventName(sourceToShow));

        sendFirebaseEvent(formatEventName("Offers coupon code clicked"), bundle);
    }

    /**
     * Bare event with a fixed Google Analytics label on all three back ends.
     */
    public void trackDiscountsClicked() {
        sendEvent("Clicks", "Offers v2 upgrade button clicked", "Offers v2 Upgrade Button");

        sendCleverTapEvent("Offers v2 upgrade button clicked", null);

        sendFirebaseEvent(formatEventName("Offers v2 upgrade button clicked"), null);
    }

    /**
     * Collects which back ends to switch on. Call any of enableAnalytics, enableCleverTap and
     * enableFirebase, then build(); each enable method fetches its client when it is called.
     */
    public static class Builder {
        private Context context;
        /**
         * Static, so it is shared by every Builder. The tracker constructor copies it only when
         * this builder's own analyticsEnabled flag is set.
         */
        private static GoogleAnalytics analytics;
        private boolean analyticsEnabled;
        private CleverTapAPI clevertap;
        private boolean clevertapEnabled;
        private FirebaseAnalytics firebase;
        private boolean firebaseEnabled;
        private PreferenceHelper prefs;

        /**
         * Creates the PreferenceHelper from the given context; the tracker keeps this same helper
         * for its preference reads.
         */
        public Builder(Context context) {
            this.context = context;
            this.prefs = new PreferenceHelper(context);
        }

        /**
         * Sets the local dispatch period to 30 seconds, so queued hits go out in batches at that
         * interval.
         */
        public Builder enableAnalytics() {
            analytics = GoogleAnalytics.getInstance(context);
            analytics.setLocalDispatchPeriod(30);
            analyticsEnabled = true;
            return this;
        }

        /**
         * If getInstance throws one of the two caught exceptions, clevertap stays null and the
         * flag below becomes false, so CleverTap is off and the build still succeeds. The debug
         * level follows Logger.isEnabled(). The notification channel is created only on API 26
         * (Android O) and up, where channels exist.
         */
        public Builder enableCleverTap() {
            try {
                clevertap = CleverTapAPI.getInstance(context.getApplicationContext());
                clevertap.enablePersonalization();
                CleverTapAPI.setDebugLevel(Logger.isEnabled() ? 1 : 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CleverTapAPI.createNotificationChannel(context.getApplicationContext(), "com.fenritec.user.channel_clevertap", "Push", "Push", NotificationManager.IMPORTANCE_MAX, true);
                }
            } catch (CleverTapMetaDataNotFoundException e) {
                e.printStackTrace();
            } catch (CleverTapPermissionsNotSatisfied e) {
                e.printStackTrace();
            }
            // Tied to a non-null instance, not set to true outright, so each later
            // clevertapEnabled check also means clevertap can be dereferenced.
            clevertapEnabled = clevertap != null;
            return this;
        }

        /**
         * Gets the Firebase instance for this context and turns Firebase on; no exception is
         * caught here.
         */
        public Builder enableFirebase() {
            firebase = FirebaseAnalytics.getInstance(context);
            firebaseEnabled = true;
            return this;
        }

        /**
         * Each call makes a new tracker from the Builder's current state; the Google Analytics
         * client and tracker stay shared across all of them through static fields.
         */
        public AnalyticsTracker build() {
            return new AnalyticsTracker(this);
        }
    }
}
