package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.view.adapter.TimeGroupAdapter;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.QueueProfile;
import com.fenritec.user.vo.TimeGroup;
import com.fenritec.user.vo.TimeSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists a queue's time groups and slots for today. Picking a slot that is not full returns
 * RESULT_OK with "selected_iso_date_time" (date 'T' slot start), "schedule_token" and
 * "selected_time_slot" (the slot as JSON); back returns RESULT_CANCELED.
 */
public class TimeSlotsActivity extends BaseActivity implements TimeGroupAdapter.OnSlotClickListener {

    public static final int REQUEST_CODE = FenritecApplication.nextRequestCode();

    private RecyclerView recyclerView;
    private TimeGroupAdapter adapter;

    private int queueId;
    private QueueProfile queueProfile;
    // Force-payment queues list their slots from the schedule endpoint.
    private boolean forcePayment;
    // yyyy-MM-dd, sent with the request and prefixed to the slot times.
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_time_slots, true);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("queueId")) {
                queueId = args.getInt("queueId");
            }
            if (args.containsKey("queue_profile")) {
                queueProfile = new Gson().fromJson(args.getString("queue_profile"), QueueProfile.class);
            }
        }

        if (queueProfile != null) {
            setTitle(queueProfile.getQueueName());
            forcePayment = queueProfile.getForcePayment() == 1;
        }
        date = DateUtils.toServerDate(Calendar.getInstance()).split("T")[0];

        bindViews();
        loadTimeGroups();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Time Slots Screen", getClass().getSimpleName());
    }

    private void bindViews() {
        progressLayout = findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = findViewById(R.id.rel_lay_empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_time_groups);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void loadTimeGroups() {
        showLoading();

        HashMap<String, Object> params = new HashMap<>();
        params.put("queueId", queueId);
        params.put("date", date);

        Callback<BaseVo<ArrayList<TimeGroup>>> callback = new Callback<BaseVo<ArrayList<TimeGroup>>>() {
            @Override
            public void success(BaseVo<ArrayList<TimeGroup>> baseVo, Response response) {
                hideLoading();
                if (!baseVo.getSuccess()) {
                    showError(ErrorResponse.getErrorMessage(baseVo.getError(), context), null, 0, null);
                } else if (baseVo.getStatus() == null || baseVo.getStatus().isEmpty()) {
                    showError(getString(R.string.nothing_found), null, R.drawable.ic_error_not_found, null);
                } else {
                    adapter = new TimeGroupAdapter(TimeSlotsActivity.this, baseVo.getStatus(), TimeSlotsActivity.this, date);
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                ArrayList<Object> errMessages = ErrorHelper.buildErrorMessages(TimeSlotsActivity.this, error);
                if (errMessages != null && errMessages.size() == 3) {
                    showError(errMessages.get(0).toString(), errMessages.get(1).toString(), Integer.parseInt(errMessages.get(2).toString()), null);
                }
            }
        };

        if (forcePayment) {
            ApiFactory.createDefaultService().getTimeGroupsForForcePaymentQueue(params, callback);
        } else {
            ApiFactory.createDefaultService().getTimeGroupsForQueue(params, callback);
        }
    }

    /**
     * A full slot is shown struck through with its join button disabled, and is not picked.
     */
    @Override
    public void onSlotClick(int position, TimeSlot slot) {
        if (slot.getUsedSlots() >= slot.getTotalSlots()) {
            return;
        }
        Logger.logDebug("slot picked: " + slot.getSlotId());

        Intent data = new Intent();
        data.putExtra("selected_iso_date_time", date + "T" + slot.getStartTimeSlot());
        // Scheduled queues ("Book appointment") book the slot; walk-in queues join at its time.
        data.putExtra("schedule_token", forcePayment || (queueProfile != null && queueProfile.getQueuingSystem() != 1));
        data.putExtra("selected_time_slot", new Gson().toJson(slot));
        setResult(RESULT_OK, data);
        finish();
    }
}
