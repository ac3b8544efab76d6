// Stand-in for the CleverTap SDK's activity lifecycle hook (not reachable here): nothing to track.
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {

    private ActivityLifecycleCallback() {
    }

    public static void register(Application application) {
    }
}
