/*
 * Prepares process-wide services when the app process starts and keeps shared state in static
 * fields. onCreate registers CleverTap lifecycle callbacks, runs the base setup and publishes the
 * instance. It then starts Crashlytics, sets up Firebase Remote Config with local defaults and an
 * asynchronous fetch, builds the analytics tracker and registers a default notification channel,
 * in that order. Other code reaches the instance through getInstance and the tracker through
 * getAnalyticsTracker, and reads or writes the public static fields directly.
 */
package com.fenritec.user;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenritec.user.util.AnalyticsTracker;
import com.fenritec.user.util.Logger;
import com.fenritec.user.vo.City;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class FenritecApplication extends MultiDexApplication {

    /**
     * Static and starting as a default-constructed City rather than null, so a read before any
     * city is set gets an empty object instead of failing.
     */
    public static City city = new City();
    public static long launchTime;
    public static boolean appVisible = false;
    public static boolean freshchatInitialized = false;
    private static FenritecApplication instance;
    private static int requestCodeCounter = 1;
    private AnalyticsTracker analyticsTracker;
    /**
     * Public so callers can read remote values directly; it is assigned inside initRemoteConfig,
     * so it stays null until onCreate reaches that step.
     */
    public FirebaseRemoteConfig remoteConfig;

    @Override
    public void onCreate() {
        com.clevertap.android.sdk.ActivityLifecycleCallback.register(this);
        super.onCreate();
        // getInstance() returns null until this line runs, and getAnalyticsTracker() returns null
        // until the tracker below is built.
        instance = this;
        initCrashlytics();
        initRemoteConfig();
        analyticsTracker = new AnalyticsTracker.Builder(this)
                .enableAnalytics()
                .enableCleverTap()
                .enableFirebase()
                .build();
        createNotificationChannel();
    }

    public static FenritecApplication getInstance() {
        return instance;
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    private void initCrashlytics() {
        // Crash reporting starts only when Logger reports logging disabled, so a build with
        // logging on sends no crash reports.
        if (!Logger.isEnabled()) {
            Fabric.with(this, new Crashlytics());
        }
    }

    private void initRemoteConfig() {
        // Firebase is initialised before the Remote Config instance is requested, because
        // getInstance works on the default Firebase app.
        FirebaseApp.initializeApp(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        // set default config map
        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("android_beacon_scan_start_offset_minutes", 10);
        defaultConfigMap.put("android_beacon_scan_stop_offset_minutes", 120);
        defaultConfigMap.put("is_soft_launch", false);
        defaultConfigMap.put("eta_enabled", false);
        defaultConfigMap.put("regular_plan_disabled", false);

        // Until a fetched set is activated, getters return these defaults; getString renders them
        // as text, for example "false" for is_soft_launch.
        remoteConfig.setDefaults(defaultConfigMap);
        long cacheExpiration = 1000;
        // fetch takes seconds, so the cache window is 1000 seconds, dropped to 0 only when the
        // active settings have developer mode on.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) cacheExpiration = 0;
        remoteConfig
                .fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.logDebug("Firebase Remote Config fetch success");
                            // The callback runs after onCreate has returned, and fetched values
                            // become readable only after activateFetched, so earlier reads see the
                            // defaults or the last activated set.
                            remoteConfig.activateFetched();
                            Logger.logDebug("soft launch: " + remoteConfig.getString("is_soft_launch"));
                            Logger.logDebug("eta_enabled: " + remoteConfig.getString("eta_enabled"));
                            Logger.logDebug("regular_plan_disabled: " + remoteConfig.getString("regular_plan_disabled"));
                        } else {
                            Logger.logDebug("Firebase Remote Config fetch failed");
                        }
                    }
                });
    }

    /**
     * Pre-increment, so the first code is 2. The counter restarts with each process, so codes repeat
     * across launches.
     */
    public static int nextRequestCode() {
        return ++requestCodeCounter;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "Default Channel";
            String description = "Default Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel that already exists with this id keeps the user's settings for
            // it, so running this on every start does not reset them.
            NotificationChannel channel = new NotificationChannel("com.fenritec.user.app.channel_default", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may return null; then no channel is registered and startup goes on.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
