// Stand-in for Firebase Remote Config settings (not reachable here): holds the developer-mode flag.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final boolean developerMode;

    private FirebaseRemoteConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    /**
     * Developer mode.
     */
    public boolean a() {
        return developerMode;
    }

    public static class Builder {

        private boolean developerMode;

        public Builder() {
        }

        /**
         * Sets developer mode.
         */
        public Builder a(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public FirebaseRemoteConfigSettings a() {
            return new FirebaseRemoteConfigSettings(developerMode);
        }
    }
}
