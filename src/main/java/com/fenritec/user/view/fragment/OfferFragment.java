/*
 * Shows one offer, parsed from JSON in the arguments, with its image, name and description, then
 * sets up its actions based on the screen number passed in. On screens 1 and 3, the offer's
 * parameter picks one of three setups: a plain button, a LINK button that opens the offer's value,
 * or a CODE flow that opens an info link and reveals a copyable coupon code after a delay. Screen
 * 2 hides the action buttons. The plain, LINK and coupon buttons first ask for login when OTP is
 * not verified, then open the pricing screen when the DISCOUNTS feature is missing. A successful
 * upgrade reported through onActivityResult recreates the activity.
 */
package com.fenritec.user.view.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.FreemiumPricingActivityV2;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.vo.offer.Offer;
import com.squareup.picasso.Picasso;

public class OfferFragment extends BaseFragment {

  private ImageView offerImage;
  private TextView offerTitle, offerDescription, copyText;
  private TextView offerLink, getCouponText, couponCodeText;
  private LinearLayout buttonsLayout;
  private Button cashbackButton;
  /**
   * Set in onCreate. Gson gives null when the arguments hold no offer string, and setupUi then
   * fills nothing.
   */
  private Offer offer;
  private RelativeLayout couponLayout, getCouponLayout, couponProgressLayout, copyCodeLayout;
  /**
   * Screen number from the arguments. 1 and 3 get the offer actions, 2 hides them, and any other
   * value leaves the layout as inflated.
   */
  private int screen;

  private void bindViews(View view) {
    offerImage = (ImageView) view.findViewById(R.id.img_offer);
    offerTitle = (TextView) view.findViewById(R.id.tv_offer_title);
    offerDescription = (TextView) view.findViewById(R.id.tv_offer_desc);
    offerLink = (TextView) view.findViewById(R.id.tv_offer_link);
    buttonsLayout = (LinearLayout) view.findViewById(R.id.layout_buttons);
    cashbackButton = (Button) view.findViewById(R.id.btn_cashback);
    couponLayout = (RelativeLayout) view.findViewById(R.id.layout_coupon_code);
    getCouponLayout = (RelativeLayout) view.findViewById(R.id.layout_get_coupon_code);
    getCouponText = (TextView) view.findViewById(R.id.tv_get_coupon_code);
    couponProgressLayout = (RelativeLayout) view.findViewById(R.id.layout_progress);
    copyCodeLayout = (RelativeLayout) view.findViewById(R.id.layout_copy_code);
    couponCodeText = (TextView) view.findViewById(R.id.tv_coupon_code);
    copyText = (TextView) view.findViewById(R.id.tv_copy);
  }

  /**
   * The offer travels as Gson JSON in the arguments and onCreate parses it back, so Offer must stay
   * Gson-serialisable.
   */
  public static OfferFragment newInstance(Offer offer, int screen) {
    Logger.logDebug("new instace");
    Bundle arguments = new Bundle();
    Gson gson = new Gson();
    arguments.putString("offer", gson.toJson(offer));
    arguments.putInt("screen", screen);
    OfferFragment offerFragment = new OfferFragment();
    offerFragment.setArguments(arguments);
    return offerFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Gson gson = new Gson();
    // onCreate runs before the view exists, so offer and screen are ready by the time setupUi runs
    // from onViewCreated.
    offer = gson.fromJson(getArguments().getString("offer"), Offer.class);
    screen = getArguments().getInt("screen");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_offer, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    setupUi();
  }

  private void setupUi() {
    try {
      if (offer == null) {
        // Thrown so that the catch below skips the whole setup.
        throw new Exception("null offer object");
      }
      Logger.logDebug("in setupui");
      // The image link goes through DialogUtils.encodeSpaces, and Picasso then loads it into
      // offerImage in the background.
      Picasso.with(activity)
          .load(DialogUtils.encodeSpaces(offer.getImageLink()))
          .into(offerImage);
      offerTitle.setText(offer.getOfferName());
      offerDescription.setText(offer.getOfferDescription());

      switch (screen) {
        case 1:
        case 3:
          // With no parameter, a fixed Get Offer button runs the login and feature checks; when
          // both pass, it only logs.
          if (TextUtils.isEmpty(offer.getParameter())) {
            offerLink.setVisibility(View.INVISIBLE);
            couponLayout.setVisibility(View.GONE);
            cashbackButton.setVisibility(View.VISIBLE);
            cashbackButton.setText("Get Offer");
            cashbackButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                if (!UserStore.isOtpVerified(preferences)) {
                  LoginPromptDialogFragment.newInstance("discounts_flow")
                      .show(activity.getFragmentManager(), "login_dialog_for_discounts");
                  return;
                }
                if (!UserStore.hasFeature(preferences, "DISCOUNTS")) {
                  openPricingScreen();
                  return;
                }
                Logger.logDebug("feature unavailable");
              }
            });
            break;
          }
          String param = offer.getParameter();
          // The parameter is non-empty here. Values other than LINK and CODE leave the action area
          // as inflated.
          switch (param) {
            case "LINK":
              cashbackButton.setVisibility(View.VISIBLE);
              couponLayout.setVisibility(View.GONE);
              offerLink.setVisibility(View.INVISIBLE);
              buttonsLayout.setVisibility(View.VISIBLE);
              cashbackButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  if (!UserStore.isOtpVerified(preferences)) {
                    LoginPromptDialogFragment.newInstance("discounts_flow")
                        .show(activity.getFragmentManager(), "login_dialog_for_discounts");
                  } else if (!UserStore.hasFeature(preferences, "DISCOUNTS")) {
                    openPricingScreen();
                  } else {
                    // The offer value is opened as a URL only if some installed app can handle it;
                    // otherwise the click does nothing more.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getValue()));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                      startActivitySafely(intent);
                    }
                  }
                  // Counted on every click, including clicks that led to the login prompt or the
                  // pricing screen.
                  FenritecApplication.getInstance()
                      .getAnalyticsTracker()
                      .trackOfferOpened(screen);
                }
              });
              break;
            case "CODE":
              // The info link works without login or the DISCOUNTS feature; only the coupon itself
              // is gated.
              offerLink.setVisibility(View.VISIBLE);
              offerLink.setText(getString(R.string.go_to_link, offer.getOfferName()));
              offerLink.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getInfoUrl()));
                  if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivitySafely(intent);
                  }
                  FenritecApplication.getInstance()
                      .getAnalyticsTracker()
                      .trackOfferLinkClicked(screen);
                }
              });
              buttonsLayout.setVisibility(View.VISIBLE);
              cashbackButton.setVisibility(View.GONE);
              // The coupon area starts in the get-code state, and copyCodeLayout stays hidden
              // until the code is revealed.
              couponLayout.setVisibility(View.VISIBLE);
              copyCodeLayout.setVisibility(View.GONE);
              getCouponLayout.setVisibility(View.VISIBLE);
              getCouponText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  if (!UserStore.isOtpVerified(preferences)) {
                    LoginPromptDialogFragment.newInstance("discounts_flow")
                        .show(activity.getFragmentManager(), "login_dialog_for_discounts");
                  } else if (!UserStore.hasFeature(preferences, "DISCOUNTS")) {
                    openPricingScreen();
                  } else {
                    // The get-code text is hidden and a progress view is shown; after 2000 ms the
                    // code replaces both.
                    getCouponText.setVisibility(View.INVISIBLE);
                    couponProgressLayout.setVisibility(View.VISIBLE);
                    // Reveal the coupon code after a short progress delay
                    new Handler().postDelayed(new Runnable() {
                      @Override public void run() {
                        try {
                          // getActivity() is read only when the delay ends. If the fragment has
                          // lost its activity by then, the exception is caught and printed and the
                          // code is not revealed.
                          getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                              couponProgressLayout.setVisibility(View.GONE);
                              getCouponLayout.setVisibility(View.GONE);
                              copyCodeLayout.setVisibility(View.VISIBLE);
                              couponCodeText.setText(offer.getValue());

                              // The copy action is wired only once the code is visible. It puts
                              // the offer value on the clipboard as plain text labelled code.
                              copyText.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                  ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                  ClipData clip =
                                      ClipData.newPlainText("code", offer.getValue());
                                  clipboard.setPrimaryClip(clip);
                                  DialogUtils.showToast(activity, "Code copied to clipboard");
                                }
                              });
                            }
                          });
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                      }
                    }, 2000);
                  }
                  // Counted on every tap, whether or not the code was revealed.
                  FenritecApplication.getInstance()
                      .getAnalyticsTracker()
                      .trackCouponRequested(screen);
                }
              });
              break;
          }
          break;
        case 2:
          // Screen 2 keeps only the image, title and description.
          offerLink.setVisibility(View.INVISIBLE);
          buttonsLayout.setVisibility(View.GONE);
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens pricing for the DISCOUNTS feature with FreemiumPricingActivityV2.REQUEST_CODE, whose
   * result onActivityResult handles.
   */
  private void openPricingScreen() {
    Intent intent = new Intent(activity, FreemiumPricingActivityV2.class);
    intent.putExtra("key_type", 100);
    intent.putExtra("feature_identifier", "DISCOUNTS");
    startActivityForResult(intent, FreemiumPricingActivityV2.REQUEST_CODE);
  }

  public void onUpgradeSuccess() {
    Logger.logDebug("upgrade success");
    // Recreating the activity builds this screen again after the upgrade.
    activity.recreate();
  }

  public void onUpgradeFailed() {
    Logger.logDebug("upgrade failed");
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results from the pricing screen and the payment status screen are handled the same way, and
    // only the keys in the extras count, not resultCode. When both keys are present, success wins
    // over failed.
    if ((requestCode == FreemiumPricingActivityV2.REQUEST_CODE || requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS) && data != null) {
      Bundle bundle = data.getExtras();
      if (bundle != null && bundle.containsKey("success")) {
        Logger.logDebug("payment success");
        onUpgradeSuccess();
        return;
      }
      if (bundle != null && bundle.containsKey("failed")) {
        Logger.logDebug("payment failed");
        onUpgradeFailed();
      }
    }
  }
}
