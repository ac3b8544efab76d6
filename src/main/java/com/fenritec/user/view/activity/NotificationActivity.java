/*
 * Fetches the SMS status entries for one token id and lists them in a vertical RecyclerView, one
 * row per entry with its name, formatted creation time and template text. onCreate reads the token
 * id from the intent, binds the views and then starts the request. The Retrofit callback hides the
 * loading view and then shows either an error state, a not-found state or the list. The adapter
 * keeps the same list reference that the activity stores in statuses.
 */
package com.fenritec.user.view.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.SmsStatus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Stays 0 when the intent has no "tokenId" extra, and the request is still sent with 0.
     */
    private int tokenId;
    private List<SmsStatus> statuses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_notification, true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("tokenId")) {
            tokenId = bundle.getInt("tokenId");
        }
        // Must run before loadNotifications, which calls setLayoutManager on recyclerView and
        // would throw a NullPointerException if the field were still unset.
        bindViews();
        loadNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one logs a new screen
        // view.
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Notifications Screen", getClass().getSimpleName());
    }

    private void bindViews() {
        // progressLayout and emptyLayout are inherited fields; they are assigned here from this
        // screen's layout.
        progressLayout = findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = findViewById(R.id.rel_lay_empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_notifications);
    }

    private void loadNotifications() {
        showLoading();
        setTitle(R.string.notifications);
        // The layout manager is attached before the response arrives, so the callback only has to
        // set the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ApiFactory.createDefaultService().getTokenSmsStatus(tokenId, new Callback() {
            @Override
            public void success(Object o, Response response) {
                // The Callback is raw, so this cast is unchecked; a body of another type fails
                // here with ClassCastException inside the callback.
                handleResponse((BaseVo<ArrayList<SmsStatus>>) o, response);
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                ArrayList<Object> errors = ErrorHelper.buildErrorMessages(NotificationActivity.this, error);
                // The helper's list is read as title, message and icon id, and the third entry is
                // parsed as an int. Any other size leaves only the hidden loading view, with no
                // error state shown.
                if(errors != null && errors.size() == 3) {
                    showError(errors.get(0).toString(), errors.get(1).toString(), Integer.parseInt(errors.get(2).toString()), null);
                }
            }

            public void handleResponse(BaseVo<ArrayList<SmsStatus>> response, Response raw) {
                hideLoading();
                if (!response.getSuccess()) {
                    // Icon id 0 is passed, so this error state is built without an icon resource.
                    showError(ErrorResponse.getErrorMessage(response.getError(), context), null, 0, null);
                } else {
                    statuses = response.getStatus();
                    // An empty list shows the not-found state instead of an empty RecyclerView,
                    // and the menu-item analytics event is skipped.
                    if(statuses.isEmpty()) {
                        showError(getString(R.string.nothing_found), null, R.drawable.ic_error_not_found, null);
                    } else {
                        adapter = new NotificationAdapter(statuses);
                        recyclerView.setAdapter(adapter);
                        FenritecApplication.getInstance().getAnalyticsTracker().trackMenuItemViewed(getString(R.string.menu_item_notifications));
                    }
                }
            }
        });
    }

    private class NotificationAdapter extends RecyclerView.Adapter {

        private List<SmsStatus> statuses;

        NotificationAdapter(List<SmsStatus> statuses) {
            this.statuses = statuses;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createStatusHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because createStatusHolder returns a StatusViewHolder for every view
            // type.
            bindStatus((StatusViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return statuses.size();
        }

        public StatusViewHolder createStatusHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_item, parent, false);
            return new StatusViewHolder(view);
        }

        public void bindStatus(StatusViewHolder holder, int position) {
            SmsStatus status = statuses.get(position);
            holder.titleView.setText(status.getName());
            String createdDateTime = status.getCreatedOn();
            // String.replace(char, char) swaps every space for 'T', not only the first one, before
            // the value goes to DateUtils.formatDate.
            createdDateTime = createdDateTime.replace(' ', 'T');
            // The output pattern gives the abbreviated month, the day and the year, followed by
            // 12-hour time with an AM/PM marker.
            holder.dateTimeView.setText(DateUtils.formatDate(createdDateTime, "MMM dd yyyy, hh:mm aa"));
            holder.messageView.setText(status.getTemplate());
        }

        class StatusViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView dateTimeView;
            TextView messageView;

            /**
             * The three TextViews are found once per holder and reused each time RecyclerView
             * rebinds that holder to another position.
             */
            StatusViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.tv_title);
                dateTimeView = (TextView) view.findViewById(R.id.tv_datetime);
                messageView = (TextView) view.findViewById(R.id.tv_message);
            }
        }
    }
}
