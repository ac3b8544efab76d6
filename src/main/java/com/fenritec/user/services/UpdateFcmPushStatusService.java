/*
 * Reports in the background that a push was delivered. MyFirebaseMessagingService queues intents
 * through enqueueStatusUpdate, and onHandleWork turns each one into a JSON body with the current
 * timestamp, status DELIVERED, tokenId and jobId. It then sends the body through a Retrofit
 * callback that only logs the outcome.
 */
package com.fenritec.user.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.google.gson.JsonObject;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.vo.BaseVo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateFcmPushStatusService  extends JobIntentService {

    /**
     * JobIntentService requires one fixed job id for all work queued to this class.
     */
    private static final int JOB_SCHEDULER_STATUS_UPDATE = 10104;

    public static void enqueueStatusUpdate(Context context, Intent intent){
        JobIntentService.enqueueWork(context, UpdateFcmPushStatusService.class, JOB_SCHEDULER_STATUS_UPDATE, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An intent with no extras is dropped, since tokenId and jobId could only read as 0.
        if(intent == null|| intent.getExtras() == null)
            return;
        JsonObject data = new JsonObject();
        data.addProperty("doneTime", DateUtils.getCurrentTimestamp());
        data.addProperty("status", "DELIVERED");
        data.addProperty("tokenId", intent.getIntExtra("tokenId", 0));
        data.addProperty("jobId", intent.getIntExtra("jobId", 0));
        // Asynchronous and not retried; a failure is only logged.
        ApiFactory.createDefaultService().updatePushStatus(data, new Callback<BaseVo>() {
            @Override
            public void success(BaseVo baseVo, Response response) {
                Logger.logDebug(">>> Push marked successful");
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.logDebug(">>> Error in marking push successful");
            }
        });

    }
}
