// Stand-in for Fabric (not reachable here): starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    /**
     * Starts the given kits.
     */
    public static void with(Context context, Kit... kits) {
    }
}
