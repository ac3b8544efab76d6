package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.BusinessQueue;
import com.fenritec.user.vo.SearchQueue;

import java.util.List;

/**
 * Lists the queues of one business. It comes with the Business and the SearchQueue as Gson JSON
 * under "business" and "SearchQueue"; a tap opens that queue's profile. A booking made from there
 * comes back as RESULT_OK with booking_done, which is passed on to the caller.
 */
public class MultiQueueActivity extends BaseActivity {
    /**
     * Drawn from the application's shared counter, like the other screens' request codes.
     */
    public static final int requestCode = FenritecApplication.nextRequestCode();

    private TextView businessAddressText;
    private RecyclerView recyclerView;
    private Business business;
    private SearchQueue searchQueue;

    private void initViews() {
        emptyViewLayout = findViewById(R.id.rel_lay_empty_view);
        businessAddressText = (TextView) findViewById(R.id.tv_business_address);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_queues);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_multi_queue, true);
        initViews();

        Bundle data = getIntent().getExtras();
        if (data != null) {
            Gson gson = new Gson();
            if (data.containsKey("business")) {
                business = gson.fromJson(data.getString("business"), Business.class);
            }
            if (data.containsKey("SearchQueue")) {
                searchQueue = gson.fromJson(data.getString("SearchQueue"), SearchQueue.class);
            }
        }

        if (business != null) {
            setTitle(business.getBusinessName());
            // A business opened from a bookmark or history row carries only its location.
            businessAddressText.setText(!TextUtils.isEmpty(business.getAddress())
                    ? business.getAddress() : business.getLocation());
        }

        if (searchQueue == null || searchQueue.getBusinessQueues() == null
                || searchQueue.getBusinessQueues().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            showEmptyView(getString(R.string.label_no_items), getString(R.string.label_no_items_msg), R.drawable.ic_error_not_found, null);
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new QueueAdapter(searchQueue.getBusinessQueues()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Multi Queue Screen", getClass().getSimpleName());
    }

    private void openBusinessProfile(BusinessQueue queue) {
        Intent intent = new Intent(context, BusinessProfileActivity.class);
        intent.putExtra("queueId", queue.getQueueId());
        startActivityForResult(intent, BusinessProfileActivity.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BusinessProfileActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null && data.getExtras().containsKey("booking_done")) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {
        private List<BusinessQueue> queues;

        QueueAdapter(List<BusinessQueue> queues) {
            this.queues = queues;
        }

        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multi_queue, parent, false);
            return new QueueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QueueViewHolder holder, int position) {
            final BusinessQueue queue = queues.get(position);
            holder.nameText.setText(queue.getQueueName());
            if (!TextUtils.isEmpty(queue.getTags())) {
                holder.tagsText.setVisibility(View.VISIBLE);
                holder.tagsText.setText(queue.getTags());
            } else {
                holder.tagsText.setVisibility(View.GONE);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBusinessProfile(queue);
                }
            });
        }

        @Override
        public int getItemCount() {
            return queues == null ? 0 : queues.size();
        }

        class QueueViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView nameText, tagsText;

            QueueViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                nameText = (TextView) rootView.findViewById(R.id.tv_queue_name);
                tagsText = (TextView) rootView.findViewById(R.id.tv_queue_tags);
            }
        }
    }
}
