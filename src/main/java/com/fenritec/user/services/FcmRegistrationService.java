package com.fenritec.user.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.vo.BaseVo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FcmRegistrationService extends JobIntentService {

    /**
     * The job id must stay constant for this class. It must also differ from every other
     * JobIntentService in the app.
     */
    private static final int JOB_SCHEDULER_FCM_REGISTRATION = 10103;

    public static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, FcmRegistrationService.class, JOB_SCHEDULER_FCM_REGISTRATION, intent);
    }

    /**
     * Registers the current FCM token for the logged-in user. The intent carries no data. Nothing
     * is sent without a user id (logged out) or without a token yet; login and onNewToken enqueue
     * this work again.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        final PreferenceHelper prefs = new PreferenceHelper(this);
        int userId = prefs.getInt("com.fenritec.user.data.user.user_id", 0);
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (userId == 0 || TextUtils.isEmpty(token)) {
            Logger.logDebug(">>> FCM registration skipped");
            return;
        }

        JsonObject data = new JsonObject();
        data.addProperty("userId", userId);
        data.addProperty("deviceType", "android");
        data.addProperty("registrationId", token);
        // The token is stored only after the server accepted it; a failure is only logged.
        ApiFactory.createDefaultService().registerUserDevice(data, new Callback<BaseVo>() {
            @Override
            public void success(BaseVo data, Response response) {
                prefs.putString("com.fenritec.user.data.user.push_registration_id", token);
                Logger.logDebug(">>> FCM device registered");
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.logDebug(">>> Error in registering FCM device");
            }
        });
    }
}
