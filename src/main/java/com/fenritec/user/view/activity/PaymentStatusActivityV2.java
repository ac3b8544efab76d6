/*
 * Shows the result of a payment described by intent extras: a success or failure icon and text,
 * plus an optional token number, transaction id, amount and the current time. On failure, a retry
 * row records analytics and finishes with RESULT_OK. When payment_flow is 2 and the payment
 * succeeded, the screen fetches offers into a paged card. Unless the remote-config flag
 * is_soft_launch is set, it also shows an upgrade card that opens a web page. An upgrade success,
 * or a success result from FreemiumPricingActivityV2, recreates the activity so that onCreate runs
 * again on the same intent.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.OfferFragment;
import com.fenritec.user.view.fragment.UpgradeDialogFragment;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.User;
import com.fenritec.user.vo.freemium.FreemiumTier;
import com.fenritec.user.vo.offer.Offer;

import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentStatusActivityV2 extends BaseActivity
        implements UpgradeDialogFragment.UpgradeListener {

    private ImageView statusImage;
    private TextView statusTitle;
    private TextView statusMessage;
    private TextView dateTimeView;

    /**
     * Starts false. The "failed" key is checked after "success", so when both are present,
     * paymentSuccess ends up false.
     */
    private boolean paymentSuccess;
    private String failureMessage;
    /**
     * Stays 0 when the extra is absent. Only the value 2 changes behaviour in this class, by
     * enabling the offers and upgrade cards after a success.
     */
    private int paymentFlow;

    private RelativeLayout retryLayout;

    /**
     * 0 doubles as "no token": showPaymentStatus hides both token views when the value is 0.
     */
    private int tokenNumberValue;
    private TextView tokenTitleView;
    private TextView tokenNumberView;

    private String transactionId;
    private TextView transactionTitleView;
    private TextView transactionIdView;

    /**
     * The amount is shown only when it is greater than 0. A missing extra leaves 0 and hides the
     * amount row.
     */
    private int amountPaid;
    private TextView amountTitleView;
    private TextView amountView;

    private String gatewayName;
    private String paymentDateTime;

    private FreemiumTier freemiumTier;
    private Business business;

    private User user;

    private CardView paymentCard;

    private CardView upgradeCard;
    private CardView offersCard;
    private ViewPager offersPager;
    private CircleIndicator pageIndicator;
    /**
     * Set by the loadOffers callback and read by OffersPagerAdapter for its count and its items.
     */
    private List<Offer> offers;
    private CardView retryNoteCard;

    /**
     * Evaluated once when the class loads, by FenritecApplication.nextRequestCode().
     */
    public static final int REQUEST_CODE_PAYMENT_STATUS = FenritecApplication.nextRequestCode();


    private void bindViews() {
        // progressLayout and emptyLayout are inherited fields that are filled here from this
        // layout.
        progressLayout = findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = findViewById(R.id.rel_lay_empty_view);
        statusImage = (ImageView) findViewById(R.id.img_payment);
        statusTitle = (TextView) findViewById(R.id.tv_payment_status);
        statusMessage = (TextView) findViewById(R.id.tv_payment_status_msg);
        retryLayout = (RelativeLayout) findViewById(R.id.layout_retry);
        tokenTitleView = (TextView) findViewById(R.id.tv_token_number_title);
        tokenNumberView = (TextView) findViewById(R.id.tv_token_number);
        transactionTitleView = (TextView) findViewById(R.id.tv_transaction_id_title);
        transactionIdView = (TextView) findViewById(R.id.tv_transaction_id);
        dateTimeView = (TextView) findViewById(R.id.tv_date_time);
        amountTitleView = (TextView) findViewById(R.id.tv_amount_title);
        amountView = (TextView) findViewById(R.id.tv_amount);
        paymentCard = (CardView) findViewById(R.id.cardview_payment_status);
        upgradeCard = (CardView) findViewById(R.id.cardview_upgrade);
        offersCard = (CardView) findViewById(R.id.cardview_offers);
        offersPager = (ViewPager) findViewById(R.id.viewpager_offers);
        pageIndicator = (CircleIndicator) findViewById(R.id.circle_indicator);
        retryNoteCard = (CardView) findViewById(R.id.cardview_note_retry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_payment_status_v2, true);
        bindViews();
        setTitle(R.string.payment_status);
        // Read before the extras because the retry click later calls user.getUserId().
        user = UserStore.getUser(preferences);
        // The try block covers both reading the extras and rendering them. Any exception,
        // including a Gson parse error on a malformed JSON extra, ends in the generic error state.
        try {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                if(bundle.containsKey("payment_flow")) {
                    paymentFlow = bundle.getInt("payment_flow");
                }
                if(bundle.containsKey("success")) {
                    paymentSuccess = true;
                }
                if(bundle.containsKey("failed")) {
                    paymentSuccess = false;
                }
                if(bundle.containsKey("failed_msg")) {
                    failureMessage = bundle.getString("failed_msg");
                }
                if(bundle.containsKey("tokenNumber")) {
                    tokenNumberValue = bundle.getInt("tokenNumber");
                }
                if(bundle.containsKey("transactionId")) {
                    transactionId = bundle.getString("transactionId");
                }
                if(bundle.containsKey("amountPaid")) {
                    amountPaid = bundle.getInt("amountPaid");
                }
                if(bundle.containsKey("mSelectedGatewayName")) {
                    // The gateway name arrives as a JSON string literal, so Gson strips the
                    // surrounding quotes and unescapes it into plain text.
                    gatewayName = new Gson().fromJson(bundle.getString("mSelectedGatewayName"), String.class);
                }
                if(bundle.containsKey("freemium_tier")) {
                    Gson gson = new Gson();
                    // Both the tier and the business travel as JSON strings in the bundle and are
                    // rebuilt into objects here.
                    freemiumTier = gson.fromJson(bundle.getString("freemium_tier"), FreemiumTier.class);
                }
                if(bundle.containsKey("business")) {
                    Gson gson = new Gson();
                    business = gson.fromJson(bundle.getString("business"), Business.class);
                }
            }
            showPaymentStatus();
        } catch (Exception e) {
            e.printStackTrace();
            showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Payment Status Screen", getClass().getSimpleName());
    }

    private void showPaymentStatus() {
        try {
            if(paymentSuccess) {
                statusImage.setImageResource(R.drawable.ic_tick_blue);
                statusTitle.setText(R.string.transaction_success);
                statusMessage.setText(R.string.payment_success_msg);
                // On success, both retry views are hidden, so retry is offered only after a
                // failure.
                retryLayout.setVisibility(View.GONE);
                retryNoteCard.setVisibility(View.GONE);
            } else {
                statusImage.setImageResource(R.drawable.ic_cross_grey);
                statusTitle.setText(R.string.transaction_failure);
                if(failureMessage != null) {
                    statusMessage.setText(failureMessage);
                } else {
                    // With no failure message, the message view is hidden instead of being left
                    // with the default success text.
                    statusMessage.setVisibility(View.GONE);
                }
                retryNoteCard.setVisibility(View.VISIBLE);
                retryLayout.setVisibility(View.VISIBLE);
                retryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FenritecApplication.getInstance().getAnalyticsTracker()
                                .trackPaymentRetry(paymentFlow,
                                        business, freemiumTier,
                                        amountPaid, user.getUserId(), gatewayName);
                        // Retry is signalled only by finishing with RESULT_OK. No intent data is
                        // attached.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            // A zero token hides both the title and the value, not just the number.
            if(tokenNumberValue == 0) {
                tokenTitleView.setVisibility(View.GONE);
                tokenNumberView.setVisibility(View.GONE);
            } else {
                tokenNumberView.setText(String.valueOf(tokenNumberValue));
            }
            if(transactionId != null) {
                transactionIdView.setText(transactionId);
            } else {
                transactionTitleView.setVisibility(View.GONE);
                transactionIdView.setVisibility(View.GONE);
            }
            if(amountPaid > 0) {
                // The amount is appended directly after the currency label with no separator; an
                // amount of 250 shows as the label followed by 250.
                amountView.setText(getString(R.string.rs_new) + amountPaid);
            } else {
                amountTitleView.setVisibility(View.GONE);
                amountView.setVisibility(View.GONE);
            }
            // Offers are requested only after a successful payment in flow 2, which is the upgrade
            // card's condition without the soft-launch check.
            if(paymentFlow == 2 && paymentSuccess) {
                loadOffers();
            }
            // Shows the time this screen renders, not a time taken from the extras, so a recreate
            // shows a new time.
            paymentDateTime = DateUtils.formatDate(DateUtils.getCurrentTimestamp(), "dd MMM yyyy, hh:mm aa");
            dateTimeView.setText(paymentDateTime);
            // FirebaseRemoteConfig.getBoolean gives false when no value is set for the key, so in
            // that case the upgrade card is shown after a successful flow-2 payment.
            if(!FirebaseRemoteConfig.getInstance().getBoolean("is_soft_launch") &&  paymentFlow == 2 && paymentSuccess) {
                upgradeCard.setVisibility(View.VISIBLE);
                upgradeCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLearnMore();
                    }
                });
            } else {
                upgradeCard.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure at any step skips the steps after it and replaces the screen with the
            // generic error state.
            e.printStackTrace();
            showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
        }
    }

    private void loadOffers() {
        HashMap<String, Object> params = new HashMap<>();
        // userId is sent only for a user who is OTP-verified and has the DISCOUNTS feature.
        // Otherwise the request goes out with an empty parameter map; a missing stored id is sent
        // as 0.
        if(UserStore.isOtpVerified(preferences) && UserStore.hasFeature(preferences, "DISCOUNTS")) {
            int userId = preferences.getInt("com.fenritec.user.data.user.user_id", 0);
            params.put("userId", userId);
        }
        ApiFactory.createDefaultService().getOffers(params, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleResponse((BaseVo<List<Offer>>) o, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed offers request only hides the card. The payment result stays on screen
                // with no error state.
                offersCard.setVisibility(View.GONE);
                Logger.logDebug("Failed to get offers");
            }

            public void handleResponse(BaseVo<List<Offer>> response, Response raw) {
                if(!response.getSuccess()) {
                    offersCard.setVisibility(View.GONE);
                } else {
                    offers = response.getStatus();
                    // A null or empty list hides the card, the same way a failed request does.
                    if(offers != null && offers.size() > 0) {
                        offersCard.setVisibility(View.VISIBLE);
                        // Each response builds a new adapter, and the indicator is bound to the
                        // pager only after the adapter is set on it.
                        OffersPagerAdapter adapter = new OffersPagerAdapter(getSupportFragmentManager());
                        offersPager.setAdapter(adapter);
                        pageIndicator.setViewPager(offersPager);
                        Logger.logDebug("adapter set");
                    } else {
                        offersCard.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void openLearnMore() {
        Intent intent = new Intent(context, WebViewActivity.class);
        // The parameter is joined with '&', so the URL resource is expected to already contain a
        // query string.
        intent.putExtra("url_to_be_loaded_in_web_view", getString(R.string.learn_more_plus_url) + "&userType=plus");
        intent.putExtra("title", getString(R.string.learn_more));
        startActivity(intent);
    }

    @Override
    public void onUpgradeSucceeded(int tokenId) {
        Logger.logDebug("upgrade success");
        // recreate rebuilds the screen from the same intent extras. The tokenId argument is not
        // used.
        recreate();
    }

    @Override
    public void onUpgradeFailed(int statusCode) {
        // An upgrade failure is only logged; the screen does not change.
        Logger.logDebug("upgrade failed");
    }

    private class OffersPagerAdapter extends FragmentPagerAdapter {

        OffersPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets the offer at index i, together with the fixed argument 3.
            return OfferFragment.newInstance(offers.get(i), 3);
        }

        @Override
        public int getCount() {
            // Returns 0 while offers is still null, before any response has set it.
            return offers == null ? 0 : offers.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only FreemiumPricingActivityV2 results that carry data. A "success" key
        // recreates the screen and a "failed" key is only logged; when both keys are present, the
        // else-if makes success win.
        if(requestCode == FreemiumPricingActivityV2.REQUEST_CODE && data != null) {
            Bundle extras = data.getExtras();
            if(extras != null && extras.containsKey("success")) {
                Logger.logDebug("payment success");
                recreate();
            } else if(extras != null && extras.containsKey("failed")) {
                Logger.logDebug("payment failed");
            }
        }
    }
}
