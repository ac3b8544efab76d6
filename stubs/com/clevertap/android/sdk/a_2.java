// Stand-in for the CleverTap SDK's activity lifecycle hook (not reachable here): nothing to track.
package com.clevertap.android.sdk;

import android.app.Application;

public class a_2 {

    private a_2() {
    }

    public static void a(Application application) {
    }
}
