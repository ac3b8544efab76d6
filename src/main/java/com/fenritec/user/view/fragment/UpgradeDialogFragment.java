/*
 * Shows an upgrade prompt for the featured freemium plan, with wording chosen by an upgrade type
 * passed at creation. onCreateView reads the cached plan tiers from preferences, picks the
 * featured tier, and dismisses itself when there is none. Otherwise it fills in the price and
 * wires the footer to open the pricing screen with a feature identifier. The result of that
 * screen, or of a payment-status screen, comes back to onActivityResult, which reports success or
 * failure to the host activity through UpgradeListener and closes the dialog. The host must
 * implement UpgradeListener, or attaching throws ClassCastException.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.FreemiumPricingActivityV2;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.fenritec.user.vo.freemium.FreemiumTier;

import java.lang.reflect.Field;

public class UpgradeDialogFragment extends DialogFragment {

    // constants
    public static final String KEY_TYPE = "key_type";

    /**
     * Chooses the switch branch in onCreateView and is passed back unchanged in both listener
     * callbacks.
     */
    private int upgradeType;
    private boolean plusOnly;

    private PreferenceHelper store;

    // ui components
    private ImageView planImage;
    private ImageView closeButton;
    private RelativeLayout featureBodyLayout;
    private TextView upgradeFeatureText;
    private RelativeLayout allFeaturesLayout;
    private RelativeLayout footerLayout;
    private TextView footerText;
    private RelativeLayout softLaunchLayout;
    private LinearLayout etaLayout;

    /**
     * The host activity, cast in onAttach; onActivityResult calls it without a null check.
     */
    private UpgradeListener listener;

    /**
     * Set in onCreateView to the host activity and used later by the footer click handlers to
     * build intents.
     */
    private Context context;

    /**
     * The tier whose featured flag is 1; when several are flagged, the last one in the list wins.
     */
    FreemiumTier featuredTier;

    /**
     * The upgrade type and plusOnly go into the arguments so that onCreate can read them back
     * after the fragment is re-created.
     */
    public static UpgradeDialogFragment newInstance(int type, boolean plusOnly) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putBoolean("plus_only", plusOnly);
        UpgradeDialogFragment fragment = new UpgradeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upgradeType = getArguments().getInt(KEY_TYPE);
        plusOnly = getArguments().getBoolean("plus_only");
    }

    public interface UpgradeListener {
        void onUpgradeSucceeded(int upgradeType);
        void onUpgradeFailed(int upgradeType);
    }

    /**
     * Takes the host as the listener; a host that does not implement UpgradeListener makes
     * attaching fail with ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context != null) {
                listener = (UpgradeListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUpgradeFinishedListener");
        }
    }

    /**
     * Overload for platform paths that attach with an Activity; it does the same cast and fails
     * the same way.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (activity != null) {
                listener = (UpgradeListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpgradeFinishedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the base Fragment's private mChildFragmentManager to null; if
            // the field is missing or cannot be written, the error is rethrown as a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialogfragment_sminqplus_upgrade, container, false);

        bindViews(view);

        context = getActivity();
        store = new PreferenceHelper(context);
        // Tiers come from the preference cache, not the network, so a missing cache means no
        // featured tier and the dialog closes.
        FreemiumPlansResponse tierResponse = UserStore.getFreemiumTiers(store);
        if (tierResponse != null) {
            for (FreemiumTier tier: tierResponse.getTiers()) {
                if (tier.getFeatured() == 1) {
                    featuredTier = tier;
                }
            }
        }

        if (featuredTier == null) {
            // Returning null with no view closes the dialog before any layout code runs, so none
            // of the listeners below are set.
            dismissAllowingStateLoss();
            return null;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // The offer price is rounded to a whole number; for example, 499.6 is shown as "500" in
        // the upgrade_now_for text.
        footerText.setText(getString(R.string.upgrade_now_for, String.format("%.0f", Double.valueOf(featuredTier.getOfferPrice()))));

        // A remote config flag; when it is off or not fetched, getBoolean returns false and the
        // ETA section is hidden.
        boolean etaEnabled = FirebaseRemoteConfig.getInstance().getBoolean("eta_enabled");
        if (!etaEnabled) {
            etaLayout.setVisibility(View.GONE);
        }

        // Types 2, 3, 6 and 7 each show a single feature body; any other value keeps the layout's
        // default bodies and leaves the footer without a click handler.
        switch (upgradeType) {
            case 2:

                allFeaturesLayout.setVisibility(View.GONE);
                softLaunchLayout.setVisibility(View.GONE);
                featureBodyLayout.setVisibility(View.VISIBLE);
                upgradeFeatureText.setText(getString(R.string.upgrade_for_timeslot));

                footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FreemiumPricingActivityV2.class);
                        // The pricing screen always gets type 100 plus the feature identifier that
                        // matches this branch.
                        intent.putExtra(KEY_TYPE, 100);
                        intent.putExtra("feature_identifier", "ADVANCE_BOOKING_FEATURE");
                        // Only the advance-booking path asks the pricing screen to show featured
                        // plans.
                        intent.putExtra("show_featured_plans", true);
                        // Started from the fragment itself, so the result comes back to this
                        // dialog's onActivityResult.
                        startActivityForResult(intent, FreemiumPricingActivityV2.REQUEST_CODE);

                        FenritecApplication.getInstance().getAnalyticsTracker().logAdvanceBookingUpgradeClicked();
                    }
                });
                break;

            case 3:

                allFeaturesLayout.setVisibility(View.GONE);
                softLaunchLayout.setVisibility(View.GONE);
                featureBodyLayout.setVisibility(View.VISIBLE);
                upgradeFeatureText.setText(getString(R.string.upgrade_for_prescription));

                footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FreemiumPricingActivityV2.class);
                        intent.putExtra(KEY_TYPE, 100);
                        intent.putExtra("feature_identifier", "PRESCRIPTION_UPLOAD_FEATURE");
                        startActivityForResult(intent, FreemiumPricingActivityV2.REQUEST_CODE);

                        FenritecApplication.getInstance().getAnalyticsTracker().logPrescriptionUpgradeClicked();
                    }
                });

                break;

            case 7:

                allFeaturesLayout.setVisibility(View.GONE);
                softLaunchLayout.setVisibility(View.GONE);
                featureBodyLayout.setVisibility(View.VISIBLE);
                upgradeFeatureText.setText(getString(R.string.upgrade_for_cancellation));

                footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FreemiumPricingActivityV2.class);
                        intent.putExtra(KEY_TYPE, 100);
                        intent.putExtra("feature_identifier", "CANCELLATION_LIMIT_FEATURE");
                        startActivityForResult(intent, FreemiumPricingActivityV2.REQUEST_CODE);

                        FenritecApplication.getInstance().getAnalyticsTracker().logCancellationUpgradeClicked();
                    }
                });

                break;

            case 6:

                allFeaturesLayout.setVisibility(View.GONE);
                softLaunchLayout.setVisibility(View.GONE);
                featureBodyLayout.setVisibility(View.VISIBLE);
                // Same feature identifier as type 7, but with banner text and its own analytics
                // event.
                upgradeFeatureText.setText(getString(R.string.feature_cancellation_banner_desc));

                footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FreemiumPricingActivityV2.class);
                        intent.putExtra("feature_identifier", "CANCELLATION_LIMIT_FEATURE");
                        intent.putExtra(KEY_TYPE, 100);
                        startActivityForResult(intent, FreemiumPricingActivityV2.REQUEST_CODE);

                        FenritecApplication.getInstance().getAnalyticsTracker().logCancellationBannerUpgradeClicked();
                    }
                });

                break;
        }

        // The title is removed here because onCreateView runs before the dialog's content is set,
        // and requestFeature is not allowed after that.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Touching outside does not close the dialog; only the close button or a result from the
        // pricing screen does.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }


    private void bindViews(View view) {
        planImage = (ImageView) view.findViewById(R.id.img_plan);
        closeButton = (ImageView) view.findViewById(R.id.img_close);
        featureBodyLayout = (RelativeLayout) view.findViewById(R.id.layout_body_feature);
        upgradeFeatureText = (TextView) view.findViewById(R.id.tv_upgrade_for_feature);
        allFeaturesLayout = (RelativeLayout) view.findViewById(R.id.layout_body_all_features);
        footerLayout = (RelativeLayout) view.findViewById(R.id.layout_footer);
        footerText = (TextView) view.findViewById(R.id.tv_footer);
        softLaunchLayout = (RelativeLayout) view.findViewById(R.id.layout_body_soft_launch);
        etaLayout = (LinearLayout) view.findViewById(R.id.layout_eta);
    }



    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Accepts results only from the pricing or payment-status request codes, and only with
        // data; a "success" key is checked before "failed", and a bundle with neither leaves the
        // dialog open.
        if ((requestCode == FreemiumPricingActivityV2.REQUEST_CODE || requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS) && intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("success")) {

                // payment success
                Logger.logDebug("payment success");

                Intent finishIntent = new Intent();
                finishIntent.putExtras(bundle);

                // The host is told first and the dialog closes after; state loss is allowed
                // because this can run after the host has saved its state.
                listener.onUpgradeSucceeded(upgradeType);
                dismissAllowingStateLoss();
            } else if (bundle != null && bundle.containsKey("failed")) {
                Logger.logDebug("payment failed");
                Intent finishIntent = new Intent();
                finishIntent.putExtras(bundle);

                listener.onUpgradeFailed(upgradeType);
                dismissAllowingStateLoss();
            }
        }
    }

}
