/*
 * Runs a payment screen that either takes an amount from the user or lists charges with payment
 * modes. It then takes the payment through server create, verify and confirm calls around a
 * Razorpay or Paytm checkout. onCreate reads the extras, loads refund rules when a business is
 * given, then loads the split charges; showChargesScreen then picks the amount field or the
 * charges list from the loaded flags. An entered amount is paid by relaunching this activity with
 * businessAmountEntered set, and results travel back up through onActivityResult. Fields such as
 * the selected mode, payableAmount, paymentCreateSplit, gatewayOrderId and resultBundle are shared
 * by the steps, so each step needs the one before it to have run, and they are saved across
 * recreation.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.paytm.pgsdk.f;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PaytmHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Charge;
import com.fenritec.user.vo.PaymentAmount;
import com.fenritec.user.vo.PaymentChargesSplit;
import com.fenritec.user.vo.PaymentConfirmSplit;
import com.fenritec.user.vo.PaymentCreateSplit;
import com.fenritec.user.vo.PaymentMode;
import com.fenritec.user.vo.PaymentVerifySplit;
import com.fenritec.user.vo.RefundPolicy;
import com.fenritec.user.vo.ServiceCharge;
import com.fenritec.user.vo.User;
import com.fenritec.user.vo.freemium.FreemiumTier;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers as the Razorpay PaymentResultListener, so a checkout opened by openRazorpayCheckout
 * reports back through onPaymentSuccess or onPaymentError. Both feed handleGatewayResult, as the
 * first two handlers of paytmCallback do.
 */
public class PaymentChargesActivityV2 extends BaseActivity implements PaymentResultListener {

	public static final int REQUEST_CODE_PAYMENT_STATUS = FenritecApplication.nextRequestCode();
	/**
	 * Tags the nested launch of this same activity from the amount-entry pay button;
	 * onActivityResult matches it to forward a child's success or failure bundle to the caller and
	 * finish.
	 */
	public static final int REQUEST_CODE_PAYMENT_CHARGES = FenritecApplication.nextRequestCode();

	private User user;
	/**
	 * Each non-null charge becomes one entry of the charges array in createSplitPayment2. Flow 2
	 * clears businessCharge and builds freemiumCharge, so only the freemium entry is sent; flow 1
	 * leaves freemiumCharge null.
	 */
	private Charge freemiumCharge, businessCharge;
	/**
	 * selectedPaymentModeId stays 0 until a mode is chosen, and the pay button refuses any value
	 * at or below 0. paymentFlow 1 selects the business layout and 2 the freemium layout in the
	 * switches below; a missing extra leaves 0, which neither switch handles.
	 */
	private int selectedPaymentModeId, paymentFlow;
	/**
	 * gatewayOrderId comes from the verify response and is passed to the gateway and again to
	 * confirmPayment. selectedFeature is only forwarded to analytics.
	 */
	private String selectedPaymentCode, selectedGatewayName, selectedFeature, gatewayOrderId;
	/**
	 * These three flags, with the enter-amount flag from the server, decide in showChargesScreen
	 * whether the amount field or the charges list is shown.
	 */
	private boolean isPaymentDoneBefore = false, businessAmountEntered = false, serviceChargesPaid = false;
	/**
	 * Every gateway call and status bundle uses (int) payableAmount, which drops any fraction,
	 * e.g. 499.6 becomes 499; the labels show it with %.0f.
	 */
	private double payableAmount = 0;
	/**
	 * Stays null when the refund fetch fails or reports no success, in which case setupChargesView
	 * hides the refund card.
	 */
	private ArrayList<RefundPolicy> refundPolicies;
	private Business business;
	private FreemiumTier freemiumTier;
	private PaymentChargesSplit paymentChargesSplit;
	private PaymentCreateSplit paymentCreateSplit;
	private PaymentVerifySplit paymentVerifySplit;
	private PaymentConfirmSplit paymentConfirmSplit;
	/**
	 * Outcome handed to PaymentStatusActivityV2 and, after success, to the caller. A gateway
	 * handler must fill it before confirmPayment runs, because confirmPayment tests its "success"
	 * key; the "success" or "failed" key is the marker the rest of the class checks.
	 */
	private Bundle resultBundle;

	// Views in the activity
	private RelativeLayout payButtonLayout;
	private TextView payText;
	private CardView payModesCard, doctorCard, enterAmountCard, bookingChargesCard, cardRefundPolicy;
	private RecyclerView payModesRecycler;
	private TextView queueNameText, refundPolicyText, noteText, bookingChargesTitle, bookingChargesTotal;
	private ImageView queueImage;
	private EditText amountEdit;
	private LinearLayout bookingChargesDetails, refundRulesLayout;

	/**
	 * Codes compared with PaymentMode.getPaymentModeCode in setupPaymentModes, startGatewayPayment
	 * and the adapter. Only NB, CC, DC and PAYTM are offered to the user, and the first three all
	 * open Razorpay.
	 */
	private final String CODE_NET_BANKING = "NB";
	private final String CODE_CREDIT_CARD = "CC";
	private final String CODE_DEBIT_CARD = "DC";
	/**
	 * PAYU still maps to the "payu" gateway name in handleGatewayResult, but setupPaymentModes
	 * never adds a mode with this code.
	 */
	@Deprecated
	private final String CODE_PAYU = "PAYU";
	private final String CODE_PAYTM = "PAYTM";
	@Deprecated
	private final String CODE_STORED_CARD = "STORED_CARD"; 

	/**
	 * Order matters: views are bound before any loader runs, extras are read before the loaders
	 * use business and paymentFlow, and loading starts only when a user is stored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_payment_charges_v2, true);
		bindViews();

		// Object extras arrive as Gson JSON strings and are parsed back; an absent key keeps the
		// field default, so business, businessCharge and freemiumTier can each be null here.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("isPaymentDoneBefore")) {
				isPaymentDoneBefore = bundle.getBoolean("isPaymentDoneBefore", false);
			}
			if (bundle.containsKey("businessAmountEntered")) {
				businessAmountEntered = bundle.getBoolean("businessAmountEntered", false);
			}
			if (bundle.containsKey("business")) {
				business = new Gson().fromJson(bundle.getString("business"), Business.class);
			}
			if (bundle.containsKey("businessCharge")) {
				businessCharge = new Gson().fromJson(bundle.getString("businessCharge"), Charge.class);
			}
			if (bundle.containsKey("payment_flow")) {
				paymentFlow = bundle.getInt("payment_flow");
			}
			if (bundle.containsKey("paymentChargesSplit")) {
				paymentChargesSplit = new Gson().fromJson(bundle.getString("paymentChargesSplit"), PaymentChargesSplit.class);
			}
			if (bundle.containsKey("serviceChargesPaid")) {
				serviceChargesPaid = bundle.getBoolean("serviceChargesPaid");
				Logger.logDebug("serviceChargesPaid: " + serviceChargesPaid);
			}
			if (bundle.containsKey("freemium_tier")) {
				freemiumTier = new Gson().fromJson(bundle.getString("freemium_tier"), FreemiumTier.class);
			}
			if (bundle.containsKey("feature_identifier")) {
				selectedFeature = bundle.getString("feature_identifier");
				Logger.logDebug("mSelectedFeature: " + selectedFeature);
			}
		}
		// Without a stored user nothing is loaded and only the error view is shown; later steps
		// read user for ids, email and mobile without a null check, so this gate keeps them from
		// running.
		user = UserStore.getUser(prefs);

		if (user != null) {
			// With a business the refund rules are fetched first and loadRefundPolicy then always
			// continues to the charges. Without one the charges load directly;
			// loadSplitPaymentCharges leaves out the queue id only when paymentFlow is 2, so this
			// branch relies on the freemium flow.
			if (this.business != null) {
				// load refund policy
				loadRefundPolicy(business.getQueueId());
			} else {
				loadSplitPaymentCharges();
			}

			// Preload the Razorpay checkout
			Checkout.preload(getApplicationContext());
		} else {
			showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
			        R.drawable.ic_error_ohh_snap, null);
		}
	}

	/**
	 * The screen name follows only businessAmountEntered, so a first launch that goes straight to
	 * the charges view is still tracked as the enter-amount screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!businessAmountEntered) {
			FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Enter Amount Screen", getClass().getSimpleName());
		} else {
			FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Payment Details Screen", getClass().getSimpleName());
		}
	}

	// Bind the views in the activity
	private void bindViews() {
		// Must run right after setContentLayout and before any loader callback, since every view
		// field stays null until it is assigned here.
		progressLayout = findViewById(R.id.rel_lay_progress_bar);
		emptyLayout = findViewById(R.id.rel_lay_empty_view);

		payButtonLayout = findViewById(R.id.button_pay_sticky);
		payText = findViewById(R.id.tv_pay);

		payModesCard = findViewById(R.id.cardview_pay_modes);
		payModesRecycler = findViewById(R.id.layout_pay_modes);

		doctorCard = findViewById(R.id.cardview_doctor);
		queueImage = findViewById(R.id.img_queue);
		queueNameText = findViewById(R.id.tv_queue_name);

		enterAmountCard = findViewById(R.id.cardview_enter_amount);
		amountEdit = findViewById(R.id.edit_text_amount);

		bookingChargesCard = findViewById(R.id.cardview_booking_charges);
		bookingChargesTitle = findViewById(R.id.tv_booking_charges);
		bookingChargesDetails = findViewById(R.id.layout_booking_charges_details);
		bookingChargesTotal = findViewById(R.id.tv_booking_charges_total);

		cardRefundPolicy = findViewById(R.id.cardview_refund_policy);
		refundRulesLayout = findViewById(R.id.view_refund_rules);
		refundPolicyText = findViewById(R.id.tv_refund_policy);
		noteText = findViewById(R.id.tv_note);
	}

	/**
	 * Progress is shown here and hidden in both callbacks before loadSplitPaymentCharges shows it
	 * again. Refund rules are optional: both callbacks continue to the charges.
	 */
	private void loadRefundPolicy(int queueId) {
		showProgressBar();

		HashMap<String, Object> params = new HashMap<>();
		params.put("queueId", queueId);

		ApiFactory.createDefaultService().getRefundPolicy(params, new Callback<BaseVo<ArrayList<RefundPolicy>>>() {
			@Override
			public void success(BaseVo<ArrayList<RefundPolicy>> result, Response response) {
				hideProgressBar();
				// An unsuccessful result leaves refundPolicies null rather than empty;
				// setupChargesView treats both the same.
				if (result.getSuccess()) {
					refundPolicies = result.getStatus();
				}

				loadSplitPaymentCharges();
			}

			@Override
			public void failure(RetrofitError error) {
				hideProgressBar();

				loadSplitPaymentCharges();
			}
		});
	}

	/**
	 * Fetches the charges and payment modes the whole screen is built from; every launch path with
	 * a stored user passes through here before showChargesScreen.
	 */
	private void loadSplitPaymentCharges() {
		showProgressBar();
		HashMap<String, Object> params = new HashMap<>();
		// Flow 2 sends no queue id, so business may be null there; every other flow dereferences
		// business here. The country id is fixed at 1.
		if (paymentFlow != 2) {
			params.put("queueId", business.getQueueId());
		}
		params.put("countryId", 1);

		ApiFactory.createDefaultService().getSplitPaymentCharges(params, new Callback<BaseVo<PaymentChargesSplit>>() {
			@Override
			public void success(BaseVo<PaymentChargesSplit> result, Response response) {
				hideProgressBar();
				// Three outcomes: a server error shows its message with a retry hint, a success
				// without a split or payment-mode list shows the generic error, and only a split
				// with modes continues, so showChargesScreen can rely on getPaymentModes being
				// non-null.
				if (!result.getSuccess()) {
					String errMsg = ErrorResponse.getErrorMessage(result.getError(), PaymentChargesActivityV2.this.activity);
					showErrorView(errMsg, getString(R.string.please_try_again),
					        0, null);
				} else {
					paymentChargesSplit = result.getStatus();
					if (paymentChargesSplit != null && paymentChargesSplit.getPaymentModes() != null) {
						showChargesScreen();
					} else {
						showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
								R.drawable.ic_error_ohh_snap, null);
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// The progress layout is hidden directly, ErrorHelper reports the Retrofit error,
				// and the generic error view replaces the content.
				progressLayout.setVisibility(View.GONE);
				ErrorHelper.handleError(PaymentChargesActivityV2.this.activity, error);
				showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
						R.drawable.ic_error_ohh_snap, null);
			}
		});
	}

	// Show the pay modes and charges
	private void showChargesScreen() {
		try {
			// Flow 1 shows the business card with queue name and image; flow 2 hides it; any other
			// value leaves the card as the layout defines it.
			switch (paymentFlow) {
				case 1:
					setTitle(R.string.booking_charges);
					doctorCard.setVisibility(View.VISIBLE);
					queueNameText.setText(business.getQueueName());
					// Spaces in the image URL are encoded before Picasso loads it; an empty or
					// null URL shows the placeholder directly.
					if (!TextUtils.isEmpty(business.getQueueImage())) {
						Picasso.with(activity).load(DialogUtils.encodeSpaces(business.getQueueImage()))
								.placeholder(R.drawable.placeholder_clinic).into(queueImage);
					} else {
						queueImage.setImageResource(R.drawable.placeholder_clinic);
					}
					break;

				case 2:
					setTitle(R.string.review_payment);
					doctorCard.setVisibility(View.GONE);
					break;

				default:
					break;
			}

			// Chooses between the two views. Example: a first launch with isPaymentDoneBefore
			// false, enter-amount flag 0 and serviceChargesPaid false goes to setupChargesView;
			// with flag 1 it goes to setupAmountEntry; the relaunch from the amount-entry button
			// has businessAmountEntered true and always goes to the charges view, whatever the
			// other values.
			if (businessAmountEntered || (!isPaymentDoneBefore && paymentChargesSplit.getEnterAmountFlag() != 1 && !serviceChargesPaid)) {
				setupChargesView();
			} else {
				setupAmountEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
					R.drawable.ic_error_ohh_snap, null);
		}
	}

	/**
	 * Shows only the amount field and pay button; the entered value is kept in businessCharge and
	 * payableAmount, and the pay button hands the charge to a fresh instance of this activity.
	 */
	private void setupAmountEntry() {
		try {
			payModesCard.setVisibility(View.GONE);

			enterAmountCard.setVisibility(View.VISIBLE);
			bookingChargesCard.setVisibility(View.GONE);
			AppUtils.showKeyboard(activity, amountEdit);
			// Each edit reparses the whole field. Example: typing 2, 5, 0 sets the charge and
			// payableAmount to 2, then 25, then 250 and relabels the button each time. Text that
			// is not an integer, such as 12.5, shows a toast and keeps the last good values.
			amountEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (!TextUtils.isEmpty(s.toString())) {
						try {
							if (businessCharge == null) {
								businessCharge = new Charge();
							}

							int enteredValue = Integer.parseInt(s.toString());
							businessCharge.setBillingHead("business");
							businessCharge.setAmount(enteredValue);

							payableAmount = enteredValue;
							payText.setText(getString(R.string.pay_now_rs, String.format("%.0f", payableAmount)));
						} catch (NumberFormatException e) {
							DialogUtils.showToast(activity, getString(R.string.err_invalid_amount));
						}
					} else {
						// Clearing the field resets the charge amount to 0 but leaves
						// payableAmount and the button label at the last parsed value.
						businessCharge.setBillingHead("business");
						businessCharge.setAmount(0);
					}
				}
			});

			cardRefundPolicy.setVisibility(View.GONE);
			noteText.setText(getString(R.string.payment_note));

			payButtonLayout.setVisibility(View.VISIBLE);
			payText.setText(getString(R.string.pay_now_rs, String.format("%.0f", payableAmount)));
			payButtonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validates the field again on click, since the watcher never blocks a bad
					// value: empty, non-numeric, 0 or negative input shows a toast and nothing is
					// launched.
					try {
						int pay_amount_int = Integer.parseInt(amountEdit.getText().toString());
						if (pay_amount_int <= 0)
							throw new NumberFormatException("Amount less than zero");
					} catch (NumberFormatException e) {
						DialogUtils.showToast(activity, getString(R.string.err_invalid_amount));
						return;
					}
					// Launches a new instance of this activity with businessAmountEntered true, so
					// it opens straight on the charges view with a single row for the entered
					// amount. The child reloads refund rules and charges itself; its result comes
					// back under REQUEST_CODE_PAYMENT_CHARGES.
					Intent intent = new Intent(activity, PaymentChargesActivityV2.class);
					intent.putExtra("isPaymentDoneBefore", isPaymentDoneBefore);
					intent.putExtra("businessAmountEntered", true);
					intent.putExtra("business", new Gson().toJson(business));
					intent.putExtra("businessCharge", new Gson().toJson(businessCharge));
					intent.putExtra("paymentChargesSplit", new Gson().toJson(paymentChargesSplit));
					intent.putExtra("payment_flow", paymentFlow);
					intent.putExtra("serviceChargesPaid", serviceChargesPaid);
					startActivityForResult(intent, REQUEST_CODE_PAYMENT_CHARGES);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
					R.drawable.ic_error_ohh_snap, null);
		}
	}

	/**
	 * Fills the charges card for the current flow, then refund rules, payment modes and the pay
	 * button. payableAmount is set from the charge built here, and the pay label is drawn from it
	 * afterwards.
	 */
	private void setupChargesView() {
		try {
			enterAmountCard.setVisibility(View.GONE);
			bookingChargesCard.setVisibility(View.VISIBLE);
			AppUtils.hideKeyboard(activity, amountEdit);

			// The freemium path reads freemiumTier without a null check, so flow 2 needs the
			// freemium_tier extra; its offer price becomes the only charge, row and payable
			// amount.
			switch (paymentFlow) {
				case 2:
					// Do not use business charge
					businessCharge = null;

					// Freemium charge setup
					freemiumCharge = new Charge();
					freemiumCharge.setBillingHead("freemium");
					bookingChargesTitle.setText(getString(R.string.charges));
					freemiumCharge.setAmount(freemiumTier.getOfferPrice());
					addChargeRow(freemiumTier.getName(), freemiumTier.getOfferPrice());
					payableAmount = freemiumCharge.getAmount();
					bookingChargesTotal.setText(getString(R.string.rs_new) + String.format("%.0f", freemiumCharge.getAmount()));

					// Setup the terms and conditions button
					refundPolicyText.setText(getString(R.string.terms_and_conditions));
					refundPolicyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PaymentChargesActivityV2.this.activity, WebViewActivity.class);
							intent.putExtra("url_to_be_loaded_in_web_view", getString(R.string.tnc_url));
							intent.putExtra("title", getString(R.string.terms_and_conditions));
							startActivity(intent);

							FenritecApplication.getInstance().getAnalyticsTracker().trackTermsClicked();
						}
					});

					noteText.setText(getString(R.string.payment_note_freemium));
					break;

				// Flow 1 always sends a business charge; one is created with the business billing
				// head when none came in the extras.
				case 1:
					if (businessCharge == null) {
						businessCharge = new Charge();
						businessCharge.setBillingHead("business");
					}

					// Business charge setup (single service or multiple services); an amount the
					// user entered is charged as it is
					if (!isPaymentDoneBefore && !businessAmountEntered && paymentChargesSplit != null &&
							paymentChargesSplit.getServiceCharges() != null &&
							paymentChargesSplit.getServiceCharges().size() > 0) {
						// Only a first payment with no typed amount and a non-empty service list
						// itemises the services. Example: services costing 300 and 200 with a
						// grand total of 500 give two rows, a total of 500 and a pay label of 500;
						// the total and charge use getGrandTotal, not a sum of the rows.
						for (ServiceCharge serviceCharge : paymentChargesSplit.getServiceCharges()) {
							addChargeRow(serviceCharge.getServiceName(), serviceCharge.getServiceCost());
						}

						businessCharge.setAmount(paymentChargesSplit.getGrandTotal());
						// The grand total replaces any restored amount, so a recreated screen that
						// loads its charges again does not count them twice.
						payableAmount = paymentChargesSplit.getGrandTotal();
						bookingChargesTotal.setText(getString(R.string.rs_new) +
								String.format("%.0f", paymentChargesSplit.getGrandTotal()));
					} else {
						// Every other case shows one row for the business charge as it stands: the
						// typed amount after a relaunch, the amount passed in the businessCharge
						// extra, or 0 for a newly created charge.
						addChargeRow("Consultation Fee", businessCharge.getAmount());
						payableAmount = businessCharge.getAmount();
						bookingChargesTotal.setText(getString(R.string.rs_new) +
								String.format("%.0f", businessCharge.getAmount()));
					}
					
					// Refund policy button setup
					refundPolicyText.setText(getString(R.string.refund_policy));
					refundPolicyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PaymentChargesActivityV2.this.activity, WebViewActivity.class);
							// The refund page URL is the cancel_refund_url resource with the queue
							// id and queue name appended, and its spaces are encoded.
							intent.putExtra("url_to_be_loaded_in_web_view",
									DialogUtils.encodeSpaces(getString(R.string.cancel_refund_url) + "&queueId="
											+ business.getQueueId() + "&queueName=" + business.getQueueName()));
							intent.putExtra("title", getString(R.string.cancel_refund_policy));
							startActivity(intent);
						}
					});
					noteText.setText(getString(R.string.payment_note));
					break;
			}

			// Refund rules
			if (refundPolicies != null && refundPolicies.size() > 0) {
				// Rules are shown for either flow whenever refundPolicies is non-empty; rows are
				// appended in server order.
				cardRefundPolicy.setVisibility(View.VISIBLE);
				for (RefundPolicy refundPolicy : refundPolicies) {
					addRefundRow(refundPolicy.getTimeLimit(), refundPolicy.getRefundAmount());
				}
			} else {
				cardRefundPolicy.setVisibility(View.GONE);
			}

			// Mode setup runs after the charges so the default mode chosen there is in place
			// before the pay button can be pressed.
			payModesCard.setVisibility(View.VISIBLE);
			setupPaymentModes();

			// Set up the pay button
			payButtonLayout.setVisibility(View.VISIBLE);
			payText.setText(getString(R.string.pay_now_rs, String.format("%.0f", payableAmount)));
			// A click only starts the create, verify, gateway and confirm chain when a mode id
			// above 0 is selected. If the server offers no card or net banking mode, the id is
			// still 0 and the user must tap a mode first.
			payButtonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedPaymentModeId <= 0) {
						DialogUtils.showToast(activity, "Please select a payment mode");
					} else {
						createSplitPayment2();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
					R.drawable.ic_error_ohh_snap, null);
		}
	}

	/**
	 * Rows are only appended to bookingChargesDetails; nothing in this class removes them.
	 */
	private void addChargeRow(String name, double amount) {
		PaymentRowHolder row = new PaymentRowHolder();
		row.titleText.setText(name);
		row.amountText.setText(getString(R.string.rs_new) + String.format("%.0f", amount));
		bookingChargesDetails.addView(row.rootView);
	}

	/**
	 * Title and amount are shown exactly as the RefundPolicy strings give them, with no
	 * formatting.
	 */
	private void addRefundRow(String title, String amount) {
		RefundRowHolder row = new RefundRowHolder();
		row.titleText.setText(title);
		row.amountText.setText(amount);
		refundRulesLayout.addView(row.rootView);
	}

	// Setup the payment modes
	private void setupPaymentModes() {
		// Keeps only NB, CC, DC and PAYTM modes in server order and drops any other code. Example:
		// server modes PAYTM, CC, another code, NB give the list PAYTM, CC, NB with NB checked and
		// selectedPaymentCode NB. With a null or empty mode list nothing is bound and the
		// selection fields keep their values.
		if (paymentChargesSplit != null && paymentChargesSplit.getPaymentModes() != null &&
				paymentChargesSplit.getPaymentModes().size() > 0) {

			List<PaymentMode> modes = new ArrayList<>();
			for (PaymentMode paymentMode : paymentChargesSplit.getPaymentModes()) {

				switch (paymentMode.getPaymentModeCode()) {
					case CODE_NET_BANKING:
					case CODE_CREDIT_CARD:
					case CODE_DEBIT_CARD:
						// Each card or netbanking mode takes the check from the earlier ones and overwrites the
						// selection fields, so the last such mode in server order becomes the
						// default. Paytm is never preselected.
						for (PaymentMode m : modes) m.setSelected(false); paymentMode.setSelected(true);
						selectedPaymentCode = paymentMode.getPaymentModeCode();
						selectedPaymentModeId = paymentMode.getPaymentModeId();
						selectedGatewayName = paymentMode.getGatewayName();

						modes.add(paymentMode);
						break;

					case CODE_PAYTM:
						modes.add(paymentMode);
						break;
				}
			}

			// The adapter keeps this same list and the same PaymentMode objects, so a tap in the
			// list changes the flags and activity fields that the pay button reads.
			PaymentModeAdapter adapter = new PaymentModeAdapter(modes);
			payModesRecycler.setLayoutManager(new LinearLayoutManager(this));
			payModesRecycler.setAdapter(adapter);
		}
	}

	// Paytm callback
	private f paytmCallback = new f() {
		// When payment is successful
		@Override
		public void a(Bundle bundle) {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > transaction is successful > " + bundle);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// This handler marks the outcome as success, copies TXNID when the incoming bundle has
			// it, records token id, whole amount and flow, and then calls handleGatewayResult,
			// which reads the PAYMENTMODE, STATUS, TXNID, TXNAMOUNT and BANKNAME keys of the same
			// incoming bundle.
			resultBundle.putBoolean("success", true);
			if (bundle.containsKey("TXNID")) {
				resultBundle.putString("transactionId", bundle.getString("TXNID"));
			}
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putInt("payment_flow", paymentFlow);

			// Now do the remaining work
			handleGatewayResult(bundle);
		}

		// When payment failed
		@Override
		public void a(String s, Bundle bundle) {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > transaction failed > " + s);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// This handler also goes through handleGatewayResult, so the failure is still reported
			// to the confirm API; because resultBundle carries "failed" instead of "success",
			// confirmPayment skips the token update and opens the status screen.
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", s);
			if (bundle.containsKey("TXNID")) {
				resultBundle.putString("transactionId", bundle.getString("TXNID"));
			}
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putInt("payment_flow", paymentFlow);

			// Now do the remaining work
			handleGatewayResult(bundle);
		}

		// On any error with the UI
		@Override
		public void b(String s) {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > Some UI error occured > " + s);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// This handler and the ones below skip handleGatewayResult and the confirm call and
			// open the status screen at once; unlike the two handlers above they also record the
			// business token number.
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", s);
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putInt("payment_flow", paymentFlow);

			// Navigate to payment status screen
			navigateToPaymentStatus(resultBundle);
		}

		// When network is unavailable
		@Override
		public void a() {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > Network not available");

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// The message is the transaction_failed string, since this handler receives no
			// arguments to take text from.
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", getString(R.string.transaction_failed));
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putInt("payment_flow", paymentFlow);

			// Navigate to payment status screen
			navigateToPaymentStatus(resultBundle);
		}

		// When client authentication failed
		@Override
		public void a(String s) {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > Client Authentication Failed > " + s);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", s);
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putInt("payment_flow", paymentFlow);

			// Navigate to payment status screen
			navigateToPaymentStatus(resultBundle);
		}

		// When web page cannot be loaded
		@Override
		public void a(int errorCode, String errDescription, String failingUrl) {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > Error loading web page > " + errorCode + " > " + errDescription +
					" > " + failingUrl);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// Here payment_flow goes in through putSerializable, as the boxed Integer of
			// paymentFlow, instead of putInt.
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", errDescription);
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putSerializable("payment_flow", paymentFlow);

			// Navigate to payment status screen
			navigateToPaymentStatus(resultBundle);
		}

		// When the back button is pressed
		@Override
		public void b() {
			// Log the response
			Logger.logDebug(">>> Paytm Payment > Back button pressed");

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// The message comes from the transaction_cancelled_by_user string, and no transaction
			// id is recorded.
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", getString(R.string.transaction_cancelled_by_user));
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putInt("payment_flow", paymentFlow);

			// Navigate to payment status screen
			navigateToPaymentStatus(resultBundle);
		}
	};

	/*
	 * App Side Process
	 * 1. Create Split Payment API
	 * 2. Verify Split Payment API
	 * 3. Launch the payment gateway
	 * 4. Confirm Split Payment API
	 */

	/*
	 * Step 1: Create Split Payment.
	 * This will be called when the user clicks on pay button.
	 */
	private void createSplitPayment2() {
		// Step 1 builds the request from activity state: queue and token only with a business, the
		// stored user id with 0 as default, customer type and country fixed at 1, and one charge
		// entry per non-null charge. Example: flow 1 with a typed 250 sends one business entry of
		// 250 with its discount.
		DialogUtils.showProgressDialog(activity, null, getString(R.string.please_wait), false);

		// Create Split Payment API request
		JsonObject params = new JsonObject();

		// Queue Id and Token Id
		if (business != null) {
			params.addProperty("queueId", business.getQueueId());
			params.addProperty("tokenId", business.getTokenId());
		}

		// User id and type
		params.addProperty("customerId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
		params.addProperty("customerType", 1);
		params.addProperty("countryId", 1);

		// charges
		JsonArray charges = new JsonArray();
		if (businessCharge != null) {
			JsonObject chargeObject = new JsonObject();
			chargeObject.addProperty("amount", businessCharge.getAmount());
			chargeObject.addProperty("billingHead", businessCharge.getBillingHead());
			chargeObject.addProperty("discount", businessCharge.getDiscount());
			charges.add(chargeObject);
		}
		// The freemium entry carries no discount field, unlike the business entry above.
		if (freemiumCharge != null) {
			JsonObject chargeObject = new JsonObject();
			chargeObject.addProperty("amount", freemiumCharge.getAmount());
			chargeObject.addProperty("billingHead", freemiumCharge.getBillingHead());
			charges.add(chargeObject);
		}
		params.add("charges", charges);

		ApiFactory.createDefaultService().createSplitPayment(params, new Callback<BaseVo<PaymentCreateSplit>>() {
			@Override
			public void success(BaseVo<PaymentCreateSplit> result, Response response) {
				DialogUtils.hideProgressDialog();
				// Continues only when the server returned at least one billing detail and one
				// payment amount; a successful but empty split is shown as an invalid-amount alert
				// and stops the chain.
				if (result.getSuccess()) {
					paymentCreateSplit = result.getStatus();
					if (paymentCreateSplit != null && paymentCreateSplit.getBillingDetails() != null &&
							paymentCreateSplit.getBillingDetails().size() > 0 &&
							paymentCreateSplit.getPaymentAmounts() != null && paymentCreateSplit.getPaymentAmounts().size() > 0) {
						// Event tracking
						FenritecApplication.getInstance().getAnalyticsTracker().trackPaymentInitiated(business, businessCharge, freemiumCharge, freemiumTier, payableAmount,
								PaymentChargesActivityV2.this.user.getUserId(), selectedGatewayName);

						// Analytics fire before verification, so an initiated event is recorded
						// even if verify or the gateway later fails.
						if (paymentFlow == 2) {
							FenritecApplication.getInstance().getAnalyticsTracker().trackFreemiumPaymentInitiated(freemiumCharge, freemiumTier, selectedFeature, payableAmount,
									PaymentChargesActivityV2.this.user.getUserId(), selectedGatewayName);
						}

						// Verify Split Payment API
						verifySplitPayment2();
					} else {
						DialogUtils.showAlertDialog(PaymentChargesActivityV2.this.activity, null,
								PaymentChargesActivityV2.this.activity.getString(R.string.pls_enter_valid_amount),
								PaymentChargesActivityV2.this.activity.getString(R.string.label_ok), null,
								null, null, false);
					}
				} else {
					DialogUtils.showAlertDialog(PaymentChargesActivityV2.this.activity, null,
							ErrorResponse.getErrorMessage(result.getError(), PaymentChargesActivityV2.this.activity),
							PaymentChargesActivityV2.this.activity.getString(R.string.label_ok), null,
							null, null, true);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DialogUtils.hideProgressDialog();
				ErrorHelper.handleError(PaymentChargesActivityV2.this.activity, error);
			}
		});
	}

	/*
	 * Step 2: Verify Split Payment API
	 * This will be called after the split payment is created.
	 */
	private void verifySplitPayment2() {
		// Step 2 sends the server's own per-billing amounts from paymentCreateSplit, not the local
		// charges, together with the chosen mode id; paymentCreateSplit must therefore have been
		// set by step 1.
		DialogUtils.showProgressDialog(activity, null, getString(R.string.please_wait), false);

		// Verify Split Payment API request
		JsonObject params = new JsonObject();

		// User id and type
		params.addProperty("customerId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
		params.addProperty("customerType", 1);

		// Queue id and token Id
		if (business != null) {
			params.addProperty("queueId", business.getQueueId());
			// If the token is 0, do not pass it
			params.addProperty("tokenId", business.getTokenId() == 0 ? null : business.getTokenId());
		}

		// Selected payment mode id
		params.addProperty("paymentMode", selectedPaymentModeId);

		// Charges
		JsonArray charges = new JsonArray();
		// Each created billing line is echoed with its grand total, billing id, head and discount;
		// confirmPayment sends the same list again.
		for (PaymentAmount paymentAmount : paymentCreateSplit.getPaymentAmounts()) {
			JsonObject chargeObject = new JsonObject();
			chargeObject.addProperty("amount", paymentAmount.getGrandTotal());
			chargeObject.addProperty("billingId", paymentAmount.getBillingId());
			chargeObject.addProperty("billingHead", paymentAmount.getBillingHead());
			chargeObject.addProperty("discount", paymentAmount.getDiscountAmount());
			charges.add(chargeObject);
		}
		params.add("charges", charges);

		ApiFactory.createDefaultService().verifySplitPayment(params, new Callback<BaseVo<PaymentVerifySplit>>() {
			@Override
			public void success(BaseVo<PaymentVerifySplit> result, Response response) {
				DialogUtils.hideProgressDialog();
				if (result.getSuccess()) {
					paymentVerifySplit = result.getStatus();
					if (paymentVerifySplit != null) {
						// A successful response with a null status leaves gatewayOrderId at its
						// earlier value, and the gateway still opens.
						gatewayOrderId = paymentVerifySplit.getGatewayOrderId();
					}
					startGatewayPayment();
				} else {
					DialogUtils.showAlertDialog(PaymentChargesActivityV2.this.activity, null,
							ErrorResponse.getErrorMessage(result.getError(), PaymentChargesActivityV2.this.activity),
							PaymentChargesActivityV2.this.activity.getString(R.string.label_ok), null,
							null, null, true);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DialogUtils.hideProgressDialog();
				ErrorHelper.handleError(PaymentChargesActivityV2.this.activity, error);
			}
		});
	}

	/*
	 * Launch Razorpay or Paytm checkout, depending upon the selected payment mode.
	 */
	private void startGatewayPayment() {
		// Dispatches on selectedPaymentCode: card and net banking codes open Razorpay, PAYTM
		// starts PaytmHelper, and any other code does nothing, leaving the user on this screen
		// with the progress dialog already hidden.
		switch (selectedPaymentCode) {
			case CODE_NET_BANKING:
			case CODE_CREDIT_CARD:
			case CODE_DEBIT_CARD:
				// Open Razorpay checkout
				openRazorpayCheckout();
				break;

			// PaytmHelper receives the gateway order id and user id as strings, the amount cut to
			// a whole number, and paytmCallback, whose handlers set resultBundle.
			case CODE_PAYTM:
				// Open Paytm checkout
				new PaytmHelper(activity).startPayment(String.valueOf(gatewayOrderId), String.valueOf(user.getUserId()),
						(int) payableAmount, user.getUserEmail(), user.getUserMobile(), paytmCallback);
				break;

			default:
				break;
		}
	}

	/*
	 * After receiving the result from the payment gateway
	 */
	private void handleGatewayResult(Bundle bundle) {
		// Get the token id.
		String tokenId = null;
		// The token id becomes the payment order id, so without a business it is null and
		// confirmPayment omits it; a token id of 0 still becomes the string "0".
		if (business != null) {
			tokenId = String.valueOf(business.getTokenId());
		}

		/*
		 * Extract the details from the gateway result bundle.
		 * This info is later passed on to the Confirm Split Payment API
		 */

		// paymentOrderId - Token id
		String paymentOrderId = tokenId;

		// paymentGateway - depends on the selected payment code
		String paymentGateway;
		// The gateway name follows the selected code, not the incoming bundle. Example: a CC
		// selection yields "razorpay".
		if (selectedPaymentCode.equals(CODE_PAYU)) {
			paymentGateway = "payu";
		} else if (selectedPaymentCode.equals(CODE_PAYTM)) {
			paymentGateway = "paytm";
		} else {
			paymentGateway = "razorpay";
		}

		// paymentMode
		String paymentMode = "";
		// Absent keys become empty strings, so confirmPayment always sends these fields.
		// onPaymentSuccess and onPaymentError set all five keys.
		if (bundle.containsKey("PAYMENTMODE")) {
			paymentMode = bundle.getString("PAYMENTMODE");
		}

		// paymentStatus - status of the payment
		String paymentStatus = "";
		if (bundle.containsKey("STATUS")) {
			paymentStatus = bundle.getString("STATUS");
		}

		// paymentGatewayID - transaction id from the gateway
		String paymentId = "";
		if (bundle.containsKey("TXNID")) {
			paymentId = bundle.getString("TXNID");
		}

		// amount
		String amount = "";
		if (bundle.containsKey("TXNAMOUNT")) {
			amount = bundle.getString("TXNAMOUNT");
		}

		// paymentBank
		String paymentBank = "";
		if (bundle.containsKey("BANKNAME")) {
			paymentBank = bundle.getString("BANKNAME");
		}

		// paymentQueueId - queue id
		Integer queueId = null;
		if (business != null) {
			queueId = business.getQueueId();
		}

		// Prepare Confirm Payment request and call the API
		confirmPayment(paymentOrderId, paymentMode, paymentId, paymentStatus, amount, paymentBank, paymentGateway, queueId);
	}

	/*
	 * Confirm payment API call
	 */
	private void confirmPayment(String paymentOrderId, String paymentMode, String payId, String paymentStatus, String amount,
	                            String paymentBank, String paymentGateway, Integer queueId) {
		// Step 4 reports the gateway outcome with the billing lines from step 1, then routes to
		// the status screen or, for a confirmed freemium payment, through fetchUserTier first.
		DialogUtils.showProgressDialog(activity, null, getString(R.string.please_wait), false);

		// Prepare the request and call the api
		JsonObject params = new JsonObject();
		// paymentOrderId is sent only when present and paymentQueueId only when non-null and
		// non-zero; the other string fields are always sent, possibly empty.
		if (paymentOrderId != null) {
			params.addProperty("paymentOrderId", paymentOrderId);
		}
		params.addProperty("paymentMode", paymentMode);
		params.addProperty("paymentGatewayId", payId);
		params.addProperty("paymentStatus", paymentStatus);
		params.addProperty("paymentBank", paymentBank);
		params.addProperty("paymentGateway", paymentGateway);
		if (queueId != null && queueId != 0) {
			params.addProperty("paymentQueueId", queueId);
		}
		params.addProperty("gatewayOrderId", gatewayOrderId);

		JsonArray charges = new JsonArray();
		for (PaymentAmount paymentAmount : paymentCreateSplit.getPaymentAmounts()) {
			JsonObject chargeObject = new JsonObject();
			chargeObject.addProperty("amount", paymentAmount.getGrandTotal());
			chargeObject.addProperty("billingId", paymentAmount.getBillingId());
			chargeObject.addProperty("billingHead", paymentAmount.getBillingHead());
			chargeObject.addProperty("discount", paymentAmount.getDiscountAmount());
			charges.add(chargeObject);
		}
		params.add("charges", charges);

		ApiFactory.createDefaultService().confirmSplitPayment(params, new Callback<BaseVo<PaymentConfirmSplit>>() {
			@Override
			public void success(BaseVo<PaymentConfirmSplit> result, Response response) {
				DialogUtils.hideProgressDialog();
				// The token and amount update needs both a successful confirm and a "success" key
				// in resultBundle. A confirmed gateway failure, or a server error, falls to the
				// else branch and opens the status screen with the bundle as the gateway handler
				// left it.
				if (result.getSuccess() && resultBundle.containsKey("success")) {
					paymentConfirmSplit = result.getStatus();
					if (paymentConfirmSplit != null && paymentConfirmSplit.getToken() != null) {
						resultBundle.putInt("tokenId", paymentConfirmSplit.getToken().getTokenId());
						// A token number of 0 from the server falls back to the business's token
						// number when a business exists.
						if (paymentConfirmSplit.getToken().getTokenNumber() == 0 && business != null) {
							resultBundle.putInt("tokenNumber", business.getTokenNumber());
						} else {
							resultBundle.putInt("tokenNumber", paymentConfirmSplit.getToken().getTokenNumber());
						}
						resultBundle.putString("joinTime", paymentConfirmSplit.getToken().getJoinTime());
						resultBundle.putString("joinDate", paymentConfirmSplit.getToken().getJoinDate());
						int amountInt;
						// The paid amount is parsed from the gateway amount string. Example:
						// "500.75" is parsed as a double and cut to 500; "500" is parsed as an
						// int.
						if (amount.contains(".")) {
							double amtDouble = Double.parseDouble(amount);
							amountInt = (int) amtDouble;
						} else {
							amountInt = Integer.parseInt(amount);
						}
						resultBundle.putInt("amountPaid", amountInt);
					}

					// Event tracking
					FenritecApplication.getInstance().getAnalyticsTracker().trackPaymentSuccess(paymentFlow, business, freemiumTier, payableAmount,
							PaymentChargesActivityV2.this.user.getUserId(), selectedGatewayName);

					// Handle freemium users
					if (paymentFlow == 2) {
						// Event tracking
						FenritecApplication.getInstance().getAnalyticsTracker().trackFreemiumPaymentSuccess(freemiumTier, selectedFeature, payableAmount,
								PaymentChargesActivityV2.this.user.getUserId(), selectedGatewayName);

						// fetch updated user tier
						fetchUserTier();

						// This flag is written right after fetchUserTier is called, before its
						// asynchronous response arrives.
						prefs.putBoolean("com.fenritec.user.data.welcome_fenritec_plus_user", true);
					} else {
						// Navigate to payment status screen
						navigateToPaymentStatus(resultBundle);
					}
				} else {
					// Navigate to payment status screen
					navigateToPaymentStatus(resultBundle);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A failed confirm call still opens the status screen with resultBundle as the
				// gateway handler built it, including a "success" key when the gateway succeeded.
				DialogUtils.hideProgressDialog();

				// Navigate to payment status screen
				navigateToPaymentStatus(resultBundle);
			}
		});
	}

	/*
	 * Start Razorpay checkout activity
	 */
	public void openRazorpayCheckout() {
		// Opens Razorpay checkout for the order from step 2. Errors while building the options are
		// only printed, so the user stays on this screen.
		Checkout razorCheckout = new com.razorpay.Checkout();
		razorCheckout.setImage(R.drawable.app_icon);

		try {
			JSONObject checkoutObject = new JSONObject();
			if (business != null) {
				checkoutObject.put("name", business.getQueueName());
			} else {
				checkoutObject.put("name", "Fenritec");
			}
			checkoutObject.put("currency", "INR");
			// Ties the checkout to the gatewayOrderId returned by the verify call in step 2.
			checkoutObject.put("order_id", gatewayOrderId);
			if (paymentFlow == 2) {
				checkoutObject.put("description", "Fenritec Freemium Plan");
			} else {
				checkoutObject.put("description", "Consultation fees");
			}
			// The cast binds before the multiplication, so the amount is truncated and then turned
			// into the smallest currency unit. Example: 499.6 becomes 499 and then 49900.
			checkoutObject.put("amount", (int) payableAmount * 100);
			JSONObject preFill = new JSONObject();
			preFill.put("email", String.valueOf(user.getUserEmail()));
			preFill.put("contact", String.valueOf(user.getUserMobile()));
			preFill.put("name", String.valueOf(user.getUserName()));
			checkoutObject.put("prefill", preFill);
			// The theme is parsed from a lenient JSON literal; org.json accepts the unquoted key
			// and the single-quoted value.
			JSONObject theme = new JSONObject("{color: '#4456ca'}");
			checkoutObject.put("theme", theme);

			JSONObject notes = new JSONObject();
			if (business != null) {
				notes.put("queue_name", business.getQueueName());
			}
			checkoutObject.put("notes", notes);

			// Start Razorpay checkout activity
			razorCheckout.open(activity, checkoutObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Handle success response from Razorpay Checkout
	 */
	@Override
	public void onPaymentSuccess(String razorPayPaymentId) {
		// Builds a bundle in the same key layout the first two paytmCallback handlers pass on, so
		// handleGatewayResult treats both gateways alike. Example: a payable amount of 500.0 gives
		// TXNAMOUNT "500", STATUS "authorized" and an empty bank name.
		try {
			Logger.logDebug(">>> Razorpay transaction success");

			// Prepare the bundle from data obtained from Razorpay checkout
			Bundle bundle = new Bundle();
			bundle.putString("PAYMENTMODE", selectedPaymentCode);
			bundle.putString("STATUS", "authorized");
			bundle.putString("TXNAMOUNT", String.valueOf((int) payableAmount));
			bundle.putString("BANKNAME", "");
			bundle.putString("TXNID", razorPayPaymentId);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			// resultBundle is replaced with a success outcome before confirmation, so
			// confirmPayment can add the server's token details to it.
			resultBundle.putBoolean("success", true);
			if (razorPayPaymentId != null) {
				resultBundle.putString("transactionId", razorPayPaymentId);
			}
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putSerializable("payment_flow", paymentFlow);

			// Now do the remaining work
			handleGatewayResult(bundle);

		} catch (Exception e) {
			Logger.logError(e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Handle failure response from Razorpay Checkout
	 */
	@Override
	public void onPaymentError(int code, String response) {
		// Mirrors onPaymentSuccess with status "failed" and a "failed" result, so the failure is
		// still confirmed with the server before the status screen opens.
		try {
			Logger.logDebug(">>> Razorpay transaction failure");

			// Prepare the bundle from data obtained from Razorpay checkout
			Bundle bundle = new Bundle();
			bundle.putString("PAYMENTMODE", selectedPaymentCode);
			bundle.putString("STATUS", "failed");
			bundle.putString("TXNAMOUNT", String.valueOf((int) payableAmount));
			bundle.putString("BANKNAME", "");
			// The response text goes into TXNID, so confirmPayment sends it as paymentGatewayId,
			// and the status screen gets it as failed_msg.
			bundle.putString("TXNID", response);

			// Prepare the bundle to navigate to payment status screen
			resultBundle = new Bundle();
			resultBundle.putBoolean("failed", true);
			resultBundle.putString("failed_msg", response);
			if (business != null) {
				resultBundle.putInt("tokenId", business.getTokenId());
				resultBundle.putInt("tokenNumber", business.getTokenNumber());
			}
			resultBundle.putInt("amountPaid", (int) payableAmount);
			resultBundle.putSerializable("payment_flow", paymentFlow);

			// Now do the remaining work
			handleGatewayResult(bundle);

		} catch (Exception e) {
			Logger.logError("Code: " + code);
			Logger.logError(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Adds the shared extras to the given bundle in place and opens the status screen. Callers
	 * pass resultBundle, so the added keys also reach the caller if onActivityResult later
	 * forwards it.
	 */
	private void navigateToPaymentStatus(Bundle bundle) {
		// Failure analytics fire here on every failure path, including the ones that never reached
		// the confirm API.
		if (bundle.containsKey("failed")) {

			// Event tracking
			FenritecApplication.getInstance().getAnalyticsTracker().trackPaymentFailed(paymentFlow, business, freemiumTier, payableAmount,
					PaymentChargesActivityV2.this.user.getUserId(), selectedGatewayName);

			if (paymentFlow == 2) {
				// Event tracking
				FenritecApplication.getInstance().getAnalyticsTracker().trackFreemiumPaymentFailed(freemiumTier, selectedFeature, payableAmount,
						PaymentChargesActivityV2.this.user.getUserId(), selectedGatewayName);
			}
		}

		if (paymentFlow == 2) {
			bundle.putBoolean("freemium", true);
		}
		if (freemiumTier != null) {
			bundle.putString("freemium_tier", new Gson().toJson(freemiumTier));
		}
		if (business != null) {
			bundle.putString("business", new Gson().toJson(business));
		}
		if (selectedGatewayName != null) {
			// The gateway name is stored as JSON text, so a name abc is saved as "abc" with the
			// quotes included.
			bundle.putString("mSelectedGatewayName", new Gson().toJson(selectedGatewayName));
		}

		// Start the payment status screen
		Intent intent = new Intent(activity, PaymentStatusActivityV2.class);
		intent.putExtras(bundle);
		// The request code is PaymentStatusActivityV2's constant, which onActivityResult checks to
		// decide between retry, finishing with success, or staying.
		startActivityForResult(intent, PaymentStatusActivityV2.REQUEST_CODE_PAYMENT_STATUS);
	}

	/**
	 * Runs only after a confirmed freemium payment. It shows no progress dialog and always ends in
	 * navigateToPaymentStatus, whether the fetch succeeds, reports an error or fails.
	 */
	private void fetchUserTier() {
		// Prepare the API request
		Map<String, Object> params = new HashMap<>();

		// User id
		int userId = prefs.getInt("com.fenritec.user.data.user.user_id", 0);
		params.put("userId", userId);

		ApiFactory.createDefaultService().getUserTier(params, new Callback<BaseVo<FreemiumTier>>() {
			@Override
			public void success(BaseVo<FreemiumTier> result, Response response) {
				// When the server reports no success, the stored tier is left as it was and the
				// status screen still opens, as on a failed fetch.
				if (!result.getSuccess()) {
					navigateToPaymentStatus(resultBundle);
					return;
				}
				FreemiumTier tier = result.getStatus();
				// A null tier leaves the stored tier unchanged.
				if (tier != null) {
					prefs.putString("com.fenritec.user.data.user_tier", new Gson().toJson(tier));
				}

				// Navigate to payment status screen
				navigateToPaymentStatus(resultBundle);
			}

			@Override
			public void failure(RetrofitError error) {
				Logger.logDebug("Failed to fetch freemium tiers");

				// Navigate to payment status screen
				navigateToPaymentStatus(resultBundle);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The selection, amount, created split and gateway order id are saved because the gateway
		// callbacks read them. They can arrive after this activity has been recreated.
		if (resultBundle != null) {
			savedInstanceState.putBundle("bundle", resultBundle);
		}
		// Only values that are set are saved, so absent keys leave the field defaults on restore.
		// business, the charges and the flow are not saved here because onCreate reads them again
		// from the intent extras.
		if (selectedPaymentCode != null) {
			savedInstanceState.putString("mSelectedPaymentCode", selectedPaymentCode);
		}
		if (selectedPaymentModeId > 0) {
			savedInstanceState.putInt("mSelectedPaymentModeId", selectedPaymentModeId);
		}
		if (gatewayOrderId != null) {
			savedInstanceState.putString("mGatewayOrderId", gatewayOrderId);
		}
		if (selectedGatewayName != null) {
			savedInstanceState.putString("mSelectedGatewayName", selectedGatewayName);
		}
		if (paymentCreateSplit != null) {
			savedInstanceState.putString("mPaymentCreateSplit", new Gson().toJson(paymentCreateSplit));
		}
		savedInstanceState.putDouble("mPayableAmount", payableAmount);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart, so these values replace what onCreate set; getBundle returns null
		// when no result was saved. The loaders started in onCreate can still reset payableAmount
		// and the default mode when their responses arrive.
		resultBundle = savedInstanceState.getBundle("bundle");
		if (savedInstanceState.containsKey("mSelectedPaymentCode")) {
			selectedPaymentCode = savedInstanceState.getString("mSelectedPaymentCode");
		}
		if (savedInstanceState.containsKey("mSelectedPaymentModeId")) {
			selectedPaymentModeId = savedInstanceState.getInt("mSelectedPaymentModeId");
		}
		if (savedInstanceState.containsKey("mGatewayOrderId")) {
			gatewayOrderId = savedInstanceState.getString("mGatewayOrderId");
		}
		if (savedInstanceState.containsKey("mSelectedGatewayName")) {
			selectedGatewayName = savedInstanceState.getString("mSelectedGatewayName");
		}
		if (savedInstanceState.containsKey("mPaymentCreateSplit")) {
			paymentCreateSplit = new Gson().fromJson(savedInstanceState.getString("mPaymentCreateSplit"), PaymentCreateSplit.class);
		}
		// Always present, because onSaveInstanceState writes payableAmount unconditionally.
		payableAmount = savedInstanceState.getDouble("mPayableAmount");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK from the status screen means retry: this screen stays with its pay button
		// still wired. Any other result finishes with the success bundle when there is one, and
		// otherwise leaves the user here.
		if (requestCode == PaymentStatusActivityV2.REQUEST_CODE_PAYMENT_STATUS) {
			if (resultCode == Activity.RESULT_OK) {
				// Retry the payment
				Logger.logDebug("retry payment");
			} else {
				// The successful outcome, with the confirm details and the extras
				// navigateToPaymentStatus added, is returned to the caller as RESULT_OK.
				if (resultBundle != null && resultBundle.containsKey("success")) {
					// Payment is successful. 
					Intent intent = new Intent();
					intent.putExtras(resultBundle);
					setResult(Activity.RESULT_OK, intent);
					// Finish this activity
					finish();
				} else {
					// Payment is unsuccessful and user has clicked the close button.
					Logger.logDebug("payment failure...");
				}
			}
		}

		// Handles the child instance launched for an entered amount: a returned bundle with
		// "success" or "failed" is forwarded as RESULT_OK and this instance finishes too, so both
		// close together. A bundle with neither key, or no data, keeps this screen open.
		if (requestCode == REQUEST_CODE_PAYMENT_CHARGES && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null && (bundle.containsKey("failed") || bundle.containsKey("success"))) {

				// Payment is successful or payment is unsuccessful and user has clicked the close button.
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);

				// Finish this activity
				finish();
			}
		}
	}

	/**
	 * Shows the filtered modes as radio rows. The checked state lives in each PaymentMode's
	 * selected flag, and a tap copies the mode's code, id and gateway name into the activity
	 * fields the pay flow reads.
	 */
	private class PaymentModeAdapter extends RecyclerView.Adapter {

		private List<PaymentMode> modes;

		PaymentModeAdapter(List<PaymentMode> modes) {
			this.modes = modes;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateItemView(parent, viewType);
		}

		public PaymentModeViewHolder inflateItemView(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(PaymentChargesActivityV2.this.activity).inflate(R.layout.item_payment_mode_v2,
					parent, false);
			return new PaymentModeViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((PaymentModeViewHolder) holder, position);
		}

		public void bindItem(PaymentModeViewHolder holder, int position) {
			PaymentMode mode = modes.get(position);

			// setupPaymentModes lets only these four codes into the list, so every item matches
			// one case; the two cases differ only in the icon.
			switch (mode.getPaymentModeCode()) {
				case CODE_NET_BANKING:
				case CODE_CREDIT_CARD:
				case CODE_DEBIT_CARD:
					holder.iconImage.setImageResource(R.drawable.ic_net_banking);
					holder.titleText.setText(mode.getPaymentModeName());
					holder.radioButton.setChecked(mode.isSelected());

					break;

				case CODE_PAYTM:
					holder.iconImage.setImageResource(R.drawable.logo_paytm);
					holder.titleText.setText(mode.getPaymentModeName());
					holder.radioButton.setChecked(mode.isSelected());

					break;
			}

			// The last row hides its divider and each other row shows it, which also resets the
			// divider on recycled views.
			if (position == modes.size() - 1) {
				holder.dividerView.setVisibility(View.GONE);
			} else {
				holder.dividerView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty.
			return modes == null ? 0 : modes.size();
		}

		class PaymentModeViewHolder extends RecyclerView.ViewHolder {

			View itemView, dividerView;
			TextView titleText;
			ImageView iconImage;
			RadioButton radioButton;

			PaymentModeViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				titleText = itemView.findViewById(R.id.tv_title);
				iconImage = itemView.findViewById(R.id.img_icon);
				radioButton = itemView.findViewById(R.id.radio_button);
				dividerView = itemView.findViewById(R.id.view_divider);

				// A tap selects exactly one mode and rebinds the whole list so every radio button
				// reflects the flags.
				this.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The activity fields are updated before the flags, so the pay button sees
						// the new mode id at once.
						PaymentMode tempMode = modes.get(getAdapterPosition());
						selectedPaymentCode = tempMode.getPaymentModeCode();
						selectedPaymentModeId = tempMode.getPaymentModeId();
						selectedGatewayName = tempMode.getGatewayName();

						for (int i = 0; i < modes.size(); i++) {
							PaymentMode mode = modes.get(i);
							if (i == getAdapterPosition()) {
								mode.setSelected(true);
							} else {
								mode.setSelected(false);
							}
							// Removing and re-inserting the same object at i keeps the list's
							// order and contents; the flag change above is what the rebind shows.
							modes.remove(i);
							modes.add(i, mode);
						}
						notifyDataSetChanged();
					}
				});
			}

		}
	}

	/**
	 * Builds one refund rule row; addRefundRow attaches it to refundRulesLayout.
	 */
	private class RefundRowHolder {

		View rootView;
		TextView titleText, amountText;

		RefundRowHolder() {
			// Inflating with a null parent means the row root's layout attributes are ignored; the
			// row takes the parent's default layout params when addView attaches it.
			rootView = getLayoutInflater().inflate(R.layout.refund_list_item, null, false);
			titleText = rootView.findViewById(R.id.text_view_item_title);
			amountText = rootView.findViewById(R.id.text_view_item_title_amount);
		}
	}

	/**
	 * Builds one charge row for addChargeRow, inflated the same way as a refund row but from the
	 * charge item layout.
	 */
	private class PaymentRowHolder {

		View rootView;
		TextView titleText, amountText;

		PaymentRowHolder() {
			rootView = getLayoutInflater().inflate(R.layout.payment_list_item, null, false);
			titleText = rootView.findViewById(R.id.text_view_item_title);
			amountText = rootView.findViewById(R.id.text_view_item_title_amount);
		}
	}

}
