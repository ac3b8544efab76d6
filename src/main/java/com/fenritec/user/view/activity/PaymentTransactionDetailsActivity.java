/*
 * Shows one token's paid and refunded bills as a list. onCreate reads tokenId and queueId from the
 * intent extras, sets up a vertical list and calls loadTokenDetails, which sends both ids to the
 * token-details service. tokenCallback handles the reply. On success it keeps only summaries with
 * billing type 1, paid status 1 or 2 and a positive amount, and passes that filtered list to
 * PaymentSummaryAdapter. A missing token, missing summaries or an empty filtered list shows a
 * not-found error view instead of rows. The adapter reads tokenLive for every row's token number,
 * so it depends on the callback having set that field before the adapter is attached.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.PaymentSummary;
import com.fenritec.user.vo.TokenLive;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentTransactionDetailsActivity extends BaseActivity {

    /**
     * Token whose details are requested. It stays 0 when the intent has no "tokenId" extra, and
     * that 0 is still sent to the service.
     */
    private int tokenId;
    private int queueId;
    /**
     * Built anew on each successful reply; the adapter keeps a reference to the same list
     * instance.
     */
    private ArrayList<PaymentSummary> paymentSummaries;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Token from the last successful reply. The adapter reads its token number for every row, and
     * the callback assigns it before attaching the adapter.
     */
    TokenLive tokenLive;

    private void initViews() {

        // These two are assigned to fields not declared in this class. emptyView is passed to
        // hideErrorView at the start of each load.
        progressView = findViewById(R.id.rel_lay_progress_bar);
        emptyView = findViewById(R.id.rel_lay_empty_view);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_notifications);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout has to be set before initViews, because findViewById finds no views
        // until a layout is in place.
        setContentLayout(R.layout.activity_payment_transaction_details, true);

        initViews();

        setTitle(R.string.payment_summary);

        // Each id is read only when its key is present; a missing key leaves that field at 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("tokenId")) {
                tokenId = extras.getInt("tokenId");
            }
            if (extras.containsKey("queueId")) {
                queueId = extras.getInt("queueId");
            }
        }

        // The layout manager is set before the request, so rows can show as soon as the callback
        // attaches an adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadTokenDetails();
    }

    private void loadTokenDetails() {

        // Clears any earlier error view and shows progress until one of the callback paths hides
        // it.
        hideErrorView(emptyView);

        showProgress();

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("tokenId", tokenId);
        paramMap.put("queueId", queueId);

        // The request is asynchronous; the list is filled only inside tokenCallback, not here.
        ApiFactory.createDefaultService().getTokenDetails(paramMap, tokenCallback);
    }

    /**
     * Receives both outcomes of the token request, and each outcome starts by hiding the progress
     * indicator.
     */
    Callback<BaseVo<TokenLive>> tokenCallback = new Callback<BaseVo<TokenLive>>() {
        @Override
        public void success(BaseVo<TokenLive> baseVo, Response response) {
            hideProgress();
            // A reply that reports failure shows the server's error message, with no second text
            // and no icon.
            if (!baseVo.getSuccess()) {
                showErrorView(ErrorResponse.getErrorMessage(baseVo.getError(), context),
                        null,
                        0,
                        null);
            } else {
                paymentSummaries = new ArrayList<>();
                // The token itself, including its payment summaries, arrives in the status part of
                // the reply.
                tokenLive = baseVo.getStatus();
                if (tokenLive != null && tokenLive.getPaymentSummaries() != null) {
                    // only paid or refunded bills with a positive amount
                    for (PaymentSummary ps : tokenLive.getPaymentSummaries()) {
                        // For example, summaries (type 1, paid 1, amount 250), (type 1, paid 0,
                        // amount 100) and (type 2, paid 2, amount 50) leave only the first one in
                        // the list.
                        if (ps.getBillingType() == 1) {
                            if(ps.getIsPaid()==1 || ps.getIsPaid()==2) {
                                if(ps.getAmount()>0){
                                    paymentSummaries.add(ps);
                                }
                            }
                        }
                    }
                    // When every summary has been filtered out, the not-found view is shown and no
                    // adapter is set.
                    if (paymentSummaries != null && paymentSummaries.size() == 0) {
                        showErrorView(getString(R.string.businesses_not_found), "", R.drawable.ic_error_not_found, null);
                        return;
                    }
                    // A new adapter is created for each successful load.
                    adapter = new PaymentSummaryAdapter(paymentSummaries);
                    recyclerView.setAdapter(adapter);
                } else {
                    showErrorView(getString(R.string.businesses_not_found), "", R.drawable.ic_error_not_found, null);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            hideProgress();
            // The helper's result is used only when it has exactly three entries: a message, a
            // second text and a drawable resource id stored as text and parsed to an int. With any
            // other size no error view is shown.
            ArrayList<Object> errorMessages = ErrorHelper.buildErrorMessages(PaymentTransactionDetailsActivity.this, error);
            if (errorMessages != null && errorMessages.size() == 3) {
                int statusCode = -1;
                if (error != null && error.getResponse() != null) {
                    statusCode = error.getResponse().getStatus();
                }
                showErrorView(errorMessages.get(0).toString(),
                        errorMessages.get(1).toString(),
                        Integer.parseInt(errorMessages.get(2).toString()), null);
            }
        }
    };

    /**
     * Binds each filtered summary to one card row, working on the list passed in and reading
     * tokenLive from the enclosing activity.
     */
    private class PaymentSummaryAdapter extends RecyclerView.Adapter<PaymentSummaryAdapter.ItemViewHolder> {

        private ArrayList<PaymentSummary> paymentSummaries;

        PaymentSummaryAdapter(ArrayList<PaymentSummary> paymentSummaries) {
            this.paymentSummaries = paymentSummaries;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            ItemViewHolder itemViewHolder = createItemViewHolder(viewGroup, position);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
            bindItemViewHolder(itemViewHolder, position);
        }

        public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int position) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_payment_transaction_details, viewGroup, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(v, 0);
            return itemViewHolder;
        }

        public void bindItemViewHolder(ItemViewHolder itemViewHolder, int position) {
            // position indexes the filtered list, within the range reported by getItemCount.
            final PaymentSummary ps = paymentSummaries.get(position);

            itemViewHolder.billingIdText.setText(String.valueOf(ps.getBillingId()));
            itemViewHolder.transactionIdText.setText(ps.getPaymentGatewayId());
            itemViewHolder.tokenNumberText.setText(String.valueOf(tokenLive.getTokenNumber()));
            // The amount is shown after the currency string with no decimals, so 249.6 becomes
            // "250".
            itemViewHolder.amountText.setText(getString(R.string.rs_new) + String.format("%.0f", ps.getAmount()));
            // The filter admits only statuses 1 and 2, so every row gets one of these two labels
            // and colours.
            switch (ps.getIsPaid()) {
                case 1:
                    itemViewHolder.statusText.setText(R.string.paid);
                    itemViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.blue_light));
                    break;

                case 2:
                    itemViewHolder.statusText.setText(R.string.refund);
                    itemViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.medium_sea_green));
                    break;
            }

            String pgStr = ps.getPaymentGateway();
            // Both spellings map to the same logo. A gateway name not listed here leaves the image
            // view unchanged.
            switch (pgStr) {
                case "instmojo":
                case "instamojo":
                    itemViewHolder.gatewayLogo.setImageResource(R.drawable.logo_instamojo);
                    break;
                case "paytm":
                    itemViewHolder.gatewayLogo.setImageResource(R.drawable.logo_paytm);
                    break;
                case "razorpay":
                    itemViewHolder.gatewayLogo.setImageResource(R.drawable.razorpay_logos);
                    break;
            }

            // The invoice date has no time part. Appending midnight makes it a date-time string
            // before it is formatted as day, short month name and year.
            String date = ps.getInvoiceDate();
            date += "T00:00:00";
            itemViewHolder.dateText.setText(DateUtils.formatDate(date, "dd MMM yyyy"));

            // ps is final so the listener can open this row's invoice link in WebViewActivity
            // under a fixed title.
            itemViewHolder.invoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url_to_be_loaded_in_web_view", ps.getInvoiceLink());
                    intent.putExtra("title", getString(R.string.webview_title_invoice));
                    startActivity(intent);
                }
            });
        }


        @Override
        public int getItemCount() {
            // The row count follows the list given to the constructor.
            return paymentSummaries.size();
        }

        /**
         * Looks up every row view once, when the holder is created, so binding only sets values.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            View rootView;
            CardView cardView;
            TextView billingIdText;
            TextView transactionIdText;
            TextView tokenNumberText;
            TextView amountText;
            ImageView gatewayLogo;
            TextView statusText;
            TextView dateText;
            Button invoiceButton;

            public ItemViewHolder(View itemView, int position) {
                super(itemView);
                this.rootView = itemView;
                this.cardView = (CardView) itemView.findViewById(R.id.cardview_payment_transaction);
                this.billingIdText = (TextView) itemView.findViewById(R.id.tv_billing_id);
                this.transactionIdText = (TextView) itemView.findViewById(R.id.tv_transaction_id);
                this.tokenNumberText = (TextView) itemView.findViewById(R.id.tv_token_number);
                this.amountText = (TextView) itemView.findViewById(R.id.tv_amount_payment_summary);
                this.gatewayLogo = (ImageView) itemView.findViewById(R.id.img_payment_gateway_type);
                this.statusText = (TextView) itemView.findViewById(R.id.tv_status);
                this.dateText = (TextView)itemView.findViewById(R.id.tv_date_time);
                this.invoiceButton = (Button) itemView.findViewById(R.id.btn_view_invoice);
            }
        }
    }

}
