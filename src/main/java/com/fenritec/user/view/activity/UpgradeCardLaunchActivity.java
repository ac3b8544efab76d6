/*
 * A full-screen upgrade card. It reads the stored freemium plans, picks the promoted tier, and
 * shows its base price struck through next to its offer price. Closing the card or choosing
 * remind-later only logs the tap and finishes. Become-member opens the pricing screen for a
 * result. A "success" extra sends the bundle back with RESULT_OK and closes the card. A "failed"
 * extra is only logged, and the card stays open.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.fenritec.user.vo.freemium.FreemiumTier;

public class UpgradeCardLaunchActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvBasePrice, tvOfferPrice, tvRemindLater;
    private RelativeLayout llBecomeMember;
    private ImageView imgClose;
    /**
     * Holds the tier whose prices are shown; it is set in onCreate before bindPrices reads it.
     */
    FreemiumTier selectedTier;
    public static final int requestCode = FenritecApplication.nextRequestCode();

    private void initViews() {
        tvBasePrice = (TextView) findViewById(R.id.txt_membership_base_price);
        tvOfferPrice = (TextView) findViewById(R.id.txt_membership_offer_price);
        tvRemindLater = findViewById(R.id.txt_remind_me_later);
        llBecomeMember = findViewById(R.id.ll_become_member);
        imgClose = findViewById(R.id.img_close_upgrade);
        imgClose.setOnClickListener(this);
        llBecomeMember.setOnClickListener(this);
        tvRemindLater.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_card_launch);
        initViews();
        FreemiumPlansResponse rawData = UserStore.getFreemiumTiers(preferences);
        // With no stored plans, the card finishes at once without showing anything.
        if (rawData != null) {
            // The loop does not stop at a match, so when several tiers have promote equal to 1,
            // the last one wins.
            for (FreemiumTier tier : rawData.getTiers()) {
                if (tier.getPromote() == 1) {
                    selectedTier = tier;
                }
            }
            bindPrices();
        } else {
            Logger.logDebug("Error getting plus tier");
            finish();
        }
    }

    private void bindPrices() {
        SpannableStringBuilder mspan = new SpannableStringBuilder();
        // "%.0f" rounds the price to a whole number; for example, 499.6 is shown as "500" after
        // the currency prefix.
        final SpannableString bPrice = new SpannableString(getString(R.string.rs_new) +
                String.format("%.0f", selectedTier.getBasePrice()));
        // The strikethrough covers the whole text, including the currency prefix.
        bPrice.setSpan(new StrikethroughSpan(), 0, bPrice.length(), 0);
        mspan.append(bPrice);
        tvBasePrice.setText(mspan);

        tvOfferPrice.setText(getString(R.string.rs_new) +
                String.format("%.0f", selectedTier.getOfferPrice()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the pricing screen that carry data are handled; anything else is
        // ignored.
        if (requestCode == FreemiumPricingActivityV2.REQUEST_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("success")) {
                // A new intent carries the pricing screen's extras upward, so the caller sees the
                // same success keys.
                Intent in = new Intent();
                in.putExtras(bundle);
                setResult(Activity.RESULT_OK, in);
                finish();
            } else if (bundle != null && bundle.containsKey("failed")) {
                Logger.logDebug("Payment Failed for Upgrade");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_close_upgrade:
                FenritecApplication.getInstance().getAnalyticsTracker().trackUpgradeCardClosed();
                finish();
                break;
            case R.id.ll_become_member:
                FenritecApplication.getInstance().getAnalyticsTracker().trackBecomeMemberClicked();
                Intent subIntent = new Intent(this, FreemiumPricingActivityV2.class);
                // These fixed extras tell the pricing screen how it was reached: a key_type of 100
                // and the "App Launch Popup v2" identifier.
                subIntent.putExtra("key_type", 100);
                subIntent.putExtra("feature_identifier", "App Launch Popup v2");
                startActivityForResult(subIntent, FreemiumPricingActivityV2.REQUEST_CODE);
                break;
            case R.id.txt_remind_me_later:
                FenritecApplication.getInstance().getAnalyticsTracker().trackRemindMeLaterClicked();
                finish();
                break;
        }
    }
}
