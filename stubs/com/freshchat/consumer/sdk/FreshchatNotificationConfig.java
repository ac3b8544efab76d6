// Stand-in for the Freshchat SDK's notification settings (not reachable here).
package com.freshchat.consumer.sdk;

/**
 * Holds notification settings via chained setters; sound starts off, priority zero.
 */
public class FreshchatNotificationConfig {

    private boolean notificationSoundEnabled;
    private String activityToLaunchOnFinish;
    private int priority;

    public FreshchatNotificationConfig() {
    }

    public FreshchatNotificationConfig setNotificationSoundEnabled(boolean enabled) {
        notificationSoundEnabled = enabled;
        return this;
    }

    public FreshchatNotificationConfig launchActivityOnFinish(String activityClassName) {
        activityToLaunchOnFinish = activityClassName;
        return this;
    }

    public FreshchatNotificationConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
