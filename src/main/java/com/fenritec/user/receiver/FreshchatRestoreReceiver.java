/*
 * Reacts to the broadcast by reading the Freshchat user's restore id from the SDK and committing
 * it to preferences, where FreshchatHelper.syncUser later reads it for identifyUser.
 */
package com.fenritec.user.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.Logger;

public class FreshchatRestoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("Freshchat restore id generated");
        FreshchatHelper freshchatHelper = new FreshchatHelper(context);
        freshchatHelper.saveRestoreId();
    }
}
