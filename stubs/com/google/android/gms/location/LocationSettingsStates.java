// Stand-in for Google Play services' location settings states (not reachable here): the app only
// holds it.
package com.google.android.gms.location;

public class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
