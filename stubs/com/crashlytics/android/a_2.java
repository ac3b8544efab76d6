// Stand-in for Crashlytics' user identity calls (not reachable here): the identity goes nowhere.
package com.crashlytics.android;

public class a_2 {

    private a_2() {
    }

    /**
     * User identifier.
     */
    public static void a(String identifier) {
    }

    /**
     * User name.
     */
    public static void b(String name) {
    }

    /**
     * User email.
     */
    public static void c(String email) {
    }
}
