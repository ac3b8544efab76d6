/*
 * Shows membership tiers from the plans stored by UserStore at once, then fetches every plan type
 * from the server, saves the answer and redraws the list. The tiers field stays null until a list
 * has been drawn; the fetch callbacks use that to decide whether an error may replace the screen.
 * Each row shows the offer price, a struck-through base price when it is higher, and the features.
 * A row gets a buy button unless it is the user's verified current tier or it costs nothing.
 * Buying opens PaymentChargesActivityV2 in flow 2 with the tier as JSON, and a success or failed
 * answer is forwarded to this screen's caller.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.fenritec.user.vo.freemium.FreemiumTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the membership tiers with their prices and features. Buying one opens the payment screen
 * in flow 2, and its "success" or "failed" result is passed back to the caller unchanged.
 */
public class FreemiumPricingActivityV2 extends BaseActivity {

    /**
     * Taken from FenritecApplication.nextRequestCode() when the class is initialised, not a fixed
     * literal.
     */
    public static final int REQUEST_CODE = FenritecApplication.nextRequestCode();
    /**
     * The same code under the name HomeFragment uses.
     */
    public static final int requestCode = REQUEST_CODE;

    /**
     * Set only from the "feature_identifier" extra, and passed on to the payment screen unchanged
     * when present.
     */
    private String selectedFeature;
    private boolean showFeaturedPlans = false;
    private RecyclerView tiersRecycler;
    /**
     * Null until showTiers first runs. After filtering it may be an empty but non-null list, and
     * later fetch errors then leave the empty view alone.
     */
    private List<FreemiumTier> tiers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_freemium_pricing_v2, true);
        setTitle(R.string.payments_plans_title);

        progressLayout = findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = findViewById(R.id.rel_lay_empty_view);
        tiersRecycler = findViewById(R.id.recycler_view_tiers);
        tiersRecycler.setLayoutManager(new LinearLayoutManager(this));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("feature_identifier")) {
                selectedFeature = bundle.getString("feature_identifier");
                Logger.logDebug("feature_identifier: " + selectedFeature);
            }
            if (bundle.containsKey("show_featured_plans")) {
                showFeaturedPlans = bundle.getBoolean("show_featured_plans", false);
            }
        }

        // The stored plans show at once; the fetch below refreshes them.
        FreemiumPlansResponse stored = UserStore.getFreemiumTiers(prefs);
        if (stored != null) {
            showTiers(stored);
        }
        // The spinner shows only when nothing was stored, so a stored list is not hidden while it
        // refreshes.
        loadPlans(stored == null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Pricing Screen", getClass().getSimpleName());
    }

    private void loadPlans(final boolean showProgress) {
        if (showProgress) {
            hideEmptyView();
            showProgress();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("type", "all");

        ApiFactory.createDefaultService().getFreemiumPlans(params, new Callback<BaseVo<FreemiumPlansResponse>>() {
            @Override
            public void success(BaseVo<FreemiumPlansResponse> result, Response response) {
                hideProgress();
                // A server-side failure is silent when plans are already on screen. Only a blank
                // screen gets the error view and retry.
                if (!result.getSuccess()) {
                    if (tiers == null) {
                        showErrorView(ErrorResponse.getErrorMessage(result.getError(), activity),
                                getString(R.string.please_try_again), R.drawable.ic_error_ohh_snap, retryListener);
                    }
                    return;
                }
                if (result.getStatus() != null) {
                    // Saved before it is drawn, so the next launch starts from this answer.
                    UserStore.saveFreemiumTiers(prefs, result.getStatus());
                    showTiers(result.getStatus());
                } else if (tiers == null) {
                    showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                            R.drawable.ic_error_ohh_snap, retryListener);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgress();
                Logger.logDebug("Failed to fetch freemium tiers");
                if (tiers == null) {
                    // ErrorHelper and the error view are used only when no list is shown. With
                    // stored plans visible, a network failure is just logged.
                    ErrorHelper.handleError(activity, error);
                    showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                            R.drawable.ic_error_ohh_snap, retryListener);
                }
            }
        });
    }

    /**
     * Retry always shows the spinner, because it is only offered from the error view, when no list
     * is on screen.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadPlans(true);
        }
    };

    /**
     * With show_featured_plans only the tiers with featured == 1 are listed.
     */
    private void showTiers(FreemiumPlansResponse plans) {
        List<FreemiumTier> shown = new ArrayList<>();
        if (plans.getTiers() != null) {
            for (FreemiumTier tier : plans.getTiers()) {
                // Example: tiers with featured values 1, 0 and 1 give two rows when
                // show_featured_plans is set, and all three when it is not.
                if (!showFeaturedPlans || tier.getFeatured() == 1) {
                    shown.add(tier);
                }
            }
        }
        // Assigned even when empty, which marks that a list has been drawn.
        tiers = shown;
        if (tiers.size() == 0) {
            showEmptyView(getString(R.string.nothing_found), null, 0, null);
            return;
        }
        hideEmptyView();
        // A new adapter replaces the whole list on each call, so the refresh after the stored list
        // fully redraws it.
        tiersRecycler.setAdapter(new TierAdapter(tiers));
    }

    private void buyTier(FreemiumTier tier) {
        // Uses the user id from prefs, with 0 when none is stored.
        FenritecApplication.getInstance().getAnalyticsTracker().trackPricingUpgradeClicked(tier.getName(),
                prefs.getInt("com.fenritec.user.data.user.user_id", 0));

        Intent intent = new Intent(activity, PaymentChargesActivityV2.class);
        // Flow 2 is how this screen opens the payment screen. The tier travels as Gson JSON, and
        // the feature identifier is added only when this screen received one.
        intent.putExtra("payment_flow", 2);
        intent.putExtra("freemium_tier", new Gson().toJson(tier));
        if (selectedFeature != null) {
            intent.putExtra("feature_identifier", selectedFeature);
        }
        startActivityForResult(intent, PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_CHARGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment screen answers only after a finished payment; backing out of it leaves the
        // plans on screen.
        if (requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_CHARGES && data != null) {
            Bundle bundle = data.getExtras();
            // The whole bundle is copied, so the caller reads the same success or failed key the
            // payment screen set. Any other answer leaves this screen open.
            if (bundle != null && (bundle.containsKey("success") || bundle.containsKey("failed"))) {
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    private class TierAdapter extends RecyclerView.Adapter<TierAdapter.TierViewHolder> {

        private List<FreemiumTier> tierList;

        TierAdapter(List<FreemiumTier> tierList) {
            this.tierList = tierList;
        }

        @Override
        public TierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_freemium_tier, parent, false);
            return new TierViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TierViewHolder holder, int position) {
            final FreemiumTier tier = tierList.get(position);

            holder.nameText.setText(tier.getName());
            // "%.0f" prints the price with no decimals after the R.string.rs_new prefix. For
            // example, 299.0 is shown as 299.
            holder.offerPriceText.setText(getString(R.string.rs_new) + String.format("%.0f", tier.getOfferPrice()));
            // Example: base 999 and offer 499 shows a struck-through 999. Equal prices hide the
            // base text, which a recycled holder might otherwise still show.
            if (tier.getBasePrice() > tier.getOfferPrice()) {
                SpannableString basePrice = new SpannableString(getString(R.string.rs_new) +
                        String.format("%.0f", tier.getBasePrice()));
                basePrice.setSpan(new StrikethroughSpan(), 0, basePrice.length(), 0);
                holder.basePriceText.setText(basePrice);
                holder.basePriceText.setVisibility(View.VISIBLE);
            } else {
                holder.basePriceText.setVisibility(View.GONE);
            }

            // Holders are recycled, so the old features are removed first. Without this, one
            // tier's features would pile up under another's.
            holder.featuresLayout.removeAllViews();
            if (tier.getFeatures() != null) {
                for (String feature : tier.getFeatures()) {
                    TextView featureText = (TextView) LayoutInflater.from(activity)
                            .inflate(R.layout.item_freemium_feature, holder.featuresLayout, false);
                    // Underscores become spaces, so a feature named "video_consult" is shown as
                    // "video consult".
                    featureText.setText(feature.replace('_', ' '));
                    holder.featuresLayout.addView(featureText);
                }
            }

            // The user's own tier and a free tier can't be bought.
            FreemiumTier userTier = UserStore.getUserTier(prefs);
            // A tier counts as current only when the user is OTP-verified and the stored tier has
            // the same name. Tiers are matched by name, not by identity.
            boolean isCurrent = UserStore.isOtpVerified(prefs) && userTier != null && userTier.getName() != null
                    && userTier.getName().equals(tier.getName());
            holder.currentPlanText.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            // A tier with an offer price of 0 or less never gets a button, even if it is not the
            // user's tier.
            if (!isCurrent && tier.getOfferPrice() > 0) {
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setText(getString(R.string.upgrade_now_for, String.format("%.0f", tier.getOfferPrice())));
                // Set again on every bind, so a recycled button buys the tier now bound to it and
                // not an earlier one.
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyTier(tier);
                    }
                });
            } else {
                // Explicitly hidden, because a recycled holder may still have a visible button
                // from a buyable tier.
                holder.buyButton.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return tierList == null ? 0 : tierList.size();
        }

        class TierViewHolder extends RecyclerView.ViewHolder {

            TextView nameText, basePriceText, offerPriceText, currentPlanText;
            LinearLayout featuresLayout;
            Button buyButton;

            /**
             * The row's views are found once here and reused on each bind.
             */
            TierViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_tier_name);
                basePriceText = itemView.findViewById(R.id.tv_tier_base_price);
                offerPriceText = itemView.findViewById(R.id.tv_tier_offer_price);
                currentPlanText = itemView.findViewById(R.id.tv_current_plan);
                featuresLayout = itemView.findViewById(R.id.layout_tier_features);
                buyButton = itemView.findViewById(R.id.btn_buy_tier);
            }
        }
    }
}
