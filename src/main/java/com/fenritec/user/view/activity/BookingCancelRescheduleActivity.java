/*
 * Collects a reason for cancelling or rescheduling a booking, chosen by the "key_type" extra (1
 * cancel, 2 reschedule), with the booking passed as a JSON "token" extra. onCreate parses the
 * token and reads the cancellation limit from preferences and the used count and threshold hours
 * from the token. It then runs checkCancelThreshold before building the screen, because
 * setupReasonScreen reads beforeThreshold and thresholdTime. A reschedule only returns the reason
 * to the caller. A cancel is sent to the server by submitCancellation, either directly or after
 * the user confirms in CancellationDialogFragment, which calls back onActionConfirmed; the chosen
 * text is kept in the reason field, written by the radio group listener and the submit handlers.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.CancellationDialogFragment;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.TokenLive;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity to get the Reason for cancellation/rescheduling.
 */
public class BookingCancelRescheduleActivity extends BaseActivity
    implements CancellationDialogFragment.OnFinishedListener  {


  /**
   * Request code taken once from the application's counter when the class is initialised, for
   * callers that start this screen for a result.
   */
  public static final int launchCode = FenritecApplication.nextRequestCode();

  private RelativeLayout cancelButton;
  private TextView cancelText, cancelTitle;
  private RadioGroup reasonGroup;
  private RadioButton reasonButton1, reasonButton2, reasonButton3;
  private EditText otherReasonInput;
  private ImageView cancelImage;
  private RelativeLayout policyLayout;
  private TextView policyTitle, policyDetails, viewPolicyLink;

  /**
   * 1 for cancel, 2 for reschedule; any other value leaves the texts and the submit button unset
   * and only hides the free-text field.
   */
  private int reasonType;
  private TokenLive token;
  /**
   * Label of the checked option, replaced by the typed text when the third option is checked at
   * submit time; null until an option is checked.
   */
  private String reason;
  private int cancellationLimit, cancellationsUsed, cancellationThreshold;
  /**
   * True when the join time is more than cancellationThreshold hours away; in that case
   * thresholdTime holds the cut-off moment as display text and a cancellation does not bump the
   * stored counter.
   */
  private boolean beforeThreshold = false;
  private String thresholdTime;

  private void initViews() {
    progressBar = findViewById(R.id.rel_lay_progress_bar);
    emptyView = findViewById(R.id.rel_lay_empty_view);

    cancelButton = (RelativeLayout) findViewById(R.id.btn_cancel);
    cancelText = (TextView) findViewById(R.id.tv_cancel);
    cancelTitle = (TextView) findViewById(R.id.tv_cancel_title);
    reasonGroup = (RadioGroup) findViewById(R.id.radio_group);
    reasonButton1 = (RadioButton) findViewById(R.id.radio_btn_1);
    reasonButton2 = (RadioButton) findViewById(R.id.radio_btn_2);
    reasonButton3 = (RadioButton) findViewById(R.id.radio_btn_3);
    otherReasonInput = (EditText) findViewById(R.id.txt_other_reason);
    cancelImage = (ImageView) findViewById(R.id.img_cancel);
    policyLayout = (RelativeLayout) findViewById(R.id.layout_cancel_policy);
    policyTitle = (TextView) findViewById(R.id.tv_cancel_policy_title);
    policyDetails = (TextView) findViewById(R.id.tv_cancel_policy_details);
    viewPolicyLink = (TextView) findViewById(R.id.tv_view_cancel_policy);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.activity_booking_cancel_reschedule, true);
    initViews();

    // Check if the passed Type in the Intent (Cancel/Reschedule)
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      if (bundle.containsKey("key_type")) {
        reasonType = bundle.getInt("key_type");
        Logger.logDebug("type: " + reasonType);
      }
      if (bundle.containsKey("token")) {
        String jsonObject = bundle.getString("token");
        token = new Gson().fromJson(jsonObject, TokenLive.class);
      }
    }

    // Determine the user's cancellation limit and threshold.
    cancellationLimit = UserStore.getCancellationLimit2(prefs);
    // The token parsed above is required from here on; these counts feed the policy text and the
    // confirmation rule.
    cancellationsUsed = token.getCurrentCancellations();
    cancellationThreshold = token.getCancellationThreshold();
    // Check if we are beyond the appropriate cancellation threshold.
    checkCancelThreshold();

    setupReasonScreen();
  }


  @Override
  protected void onResume() {
    super.onResume();
    switch (reasonType) {
    case 1: // Cancel booking
      FenritecApplication.getInstance().getAnalyticsTracker()
        .trackScreenView(this, "Booking Cancel Reason Screen", getClass().getSimpleName());
      break;

    case 2: // Reschedule Booking
      FenritecApplication.getInstance().getAnalyticsTracker()
        .trackScreenView(this, "Booking Reschedule Reason Screen", getClass().getSimpleName());
      break;

    default:
      break;
    }
  }


  /**
   * The cancellation policy applies only to app types 0, 3 and 4.
   * @return true if the current booking is subject to the cancellation policy.
   */
  private boolean isCancellableType() {
    // Any other app type hides the policy panel and cancels without the confirmation dialog or the
    // counter update.
    return (token.getAppType() == 0 || token.getAppType() == 3 || token.getAppType() == 4);
  }


  /**
   * Check if the join time is further away than the cancellation threshold (in hours) that is
   * defined in the token. If so, this method sets beforeThreshold to true and sets the
   * thresholdTime.
   */
  private void checkCancelThreshold() {
    // Join date and time are joined with "T" into one ISO-style date-time string for DateUtils to
    // parse.
    String isoDate = token.getJoinDate() + "T" + token.getJoinTime();
    Logger.logDebug("isodate: " + isoDate);

    long joinMillis = DateUtils.parseTimeMillis(isoDate);
    // Converts hours to milliseconds: a threshold of 24 gives 24 × 3,600,000 = 86,400,000.
    long thresholdMillis = cancellationThreshold * 60 * 60 * 1000;

    Logger.logDebug("joinMillis: " + joinMillis);
    Logger.logDebug("thresholdMillis: " + thresholdMillis);

    // Time left until the join. With a 24-hour threshold and a join 30 hours away the difference
    // exceeds the threshold, so beforeThreshold becomes true. At 20 hours away, or with the join
    // already past (negative difference), it stays false.
    long diff = joinMillis - DateUtils.getCurrentTimeMillis();
    if (diff > thresholdMillis) {
      beforeThreshold = true;

      // Compute the time at which the cancellation threshold is reached.
      Calendar thresholdCalendar = Calendar.getInstance();
      // Cut-off is the join time minus the threshold, e.g. 24 hours before the join, formatted as
      // time of day plus weekday and full date for the policy text.
      thresholdCalendar.setTimeInMillis(joinMillis - thresholdMillis);
      String isoThreshold = DateUtils.toIsoString(thresholdCalendar);
      String thresholdString = DateUtils.formatDate(isoThreshold, "hh:mm aa 'on' EEEE, dd MMMM yyyy");
      thresholdTime = thresholdString;

    } else {
      // We are past the time threshold.
      beforeThreshold = false;
    }
    Logger.logDebug("isBeforeThreshold: " + beforeThreshold);
  }


  /**
   * Fills the shared layout for the current reasonType and wires the submit button; remaining is
   * computed once here, so the policy text reflects the counts at screen creation.
   */
  private void setupReasonScreen() {
    int used = cancellationsUsed;
    int limit = cancellationLimit;
    int remaining = limit - used;

    switch (reasonType) {
    case 1: // Cancel booking
      setTitle(getString(R.string.cancel_booking));
      cancelTitle.setText(getString(R.string.cancel_reason_title));
      cancelImage.setImageResource(R.drawable.gfx_cancel);
      reasonButton1.setText(getString(R.string.cancel_reason_1));
      reasonButton2.setText(getString(R.string.cancel_reason_2));
      reasonButton3.setText(getString(R.string.cancel_reason_3));

      if (isCancellableType()) {
        policyLayout.setVisibility(View.VISIBLE);
        policyTitle.setText(getString(R.string.cancellation_policy));

        // Policy text picks one case in this order: none left; still before the cut-off (cut-off
        // time and limit); otherwise this cancellation's ordinal, used + 1, out of limit, with a
        // separate string for the last one. E.g. limit 3, used 1 gives remaining 2 and details_2
        // with 2 of 3; used 2 gives remaining 1 and details_3 with 3 of 3.
        if (remaining <= 0) {
          policyDetails.setText(getString(R.string.cancellation_policy_details_4));
        } else if (beforeThreshold) {
          policyDetails
          .setText(getString(R.string.cancellation_policy_details, thresholdTime, limit));
        } else {
          if (remaining > 1) {
            policyDetails
            .setText(getString(R.string.cancellation_policy_details_2, used + 1, limit));
          } else {
            policyDetails
            .setText(getString(R.string.cancellation_policy_details_3, used + 1, limit));
          }
        }
        viewPolicyLink.setText(getString(R.string.view_cancellation_policy));
        viewPolicyLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(context, WebViewActivity.class);
            // Policy page address is the resource string with this booking's queue id appended as
            // a "&queueId=" query parameter.
            String url =
              getString(R.string.cancel_refund_url) + "&queueId=" + token.getQueueId();
            Logger.logDebug("URL: " + url);
            intent.putExtra("url_to_be_loaded_in_web_view", url);
            intent.putExtra("title", getString(R.string.cancellation_policy));
            startActivity(intent);
          }
        });
      } else {
        policyLayout.setVisibility(View.GONE);
      }

      cancelText.setText(getString(R.string.cancel_booking));
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // With no option checked nothing is submitted and a toast asks for a reason.
          if (reasonGroup.getCheckedRadioButtonId() != View.NO_ID) {
            // For the third option the typed text replaces the label stored by the listener; an
            // empty field gives an empty reason.
            if (reasonGroup.getCheckedRadioButtonId() == R.id.radio_btn_3) {
              reason = otherReasonInput.getText().toString();
            }
            if (isCancellableType()) {
              int used = cancellationsUsed;
              int limit = cancellationLimit;
              // Confirmation is skipped before the cut-off or when more than two cancellations
              // remain. E.g. limit 5, used 2 leaves 3, so it submits at once; used 3 leaves 2, so
              // the dialog appears and submission happens only through onActionConfirmed.
              if (beforeThreshold || (limit - used) > 2) {
                // Call the API to submit the cancellation request.
                submitCancellation();

              } else {
                // Show a dialog informing the user about the number of cancellations left and
                // ask for confirmation to cancel.
                CancellationDialogFragment cancelDialog = CancellationDialogFragment.newInstance(1,
                    used, token.getQueueId());
                // Action 1 passed to newInstance is the value onActionConfirmed checks before
                // submitting.
                cancelDialog.show(getFragmentManager(), "pre_cancel_popup_dialog");
              }

            } else {
              // Call the API to submit the cancellation request.
              submitCancellation();
            }
          } else {
            DialogUtils.showToast(context, getString(R.string.cancel_error_msg));
          }
          // Tracked on every press, including presses rejected for having no reason checked.
          FenritecApplication.getInstance().getAnalyticsTracker().trackCancelClick(token.getQueueId());
        }
      });
      break;

    case 2: // Reschedule Booking
      setTitle(getString(R.string.reschedule_booking));
      cancelTitle.setText(getString(R.string.reschedule_reason_title));
      cancelImage.setImageResource(R.drawable.gfx_reschedule);
      reasonButton1.setText(getString(R.string.reschedule_reason_1));
      reasonButton2.setText(getString(R.string.reschedule_reason_2));
      reasonButton3.setText(getString(R.string.reschedule_reason_3));

      // Rescheduling shows the same kind of policy panel but has no separate last-one text and
      // opens the same policy address under a different title.
      if (isCancellableType()) {
        policyLayout.setVisibility(View.VISIBLE);
        policyTitle.setText(getString(R.string.rescheduling_policy));

        if (remaining <= 0) {
          policyDetails.setText(getString(R.string.cancellation_policy_details_4));
        } else if (beforeThreshold) {
          policyDetails
          .setText(getString(R.string.rescheduling_policy_details, thresholdTime, limit));
        } else {
          policyDetails
          .setText(getString(R.string.rescheduling_policy_details_2, used + 1, limit));
        }
        viewPolicyLink.setText(getString(R.string.view_rescheduling_policy));
        viewPolicyLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(context, WebViewActivity.class);
            String url =
              getString(R.string.cancel_refund_url) + "&queueId=" + token.getQueueId();
            Logger.logDebug("URL: " + url);
            intent.putExtra("url_to_be_loaded_in_web_view", url);
            intent.putExtra("title", getString(R.string.rescheduling_policy));
            startActivity(intent);
          }
        });
      } else {
        policyLayout.setVisibility(View.GONE);
      }

      cancelText.setText(getString(R.string.reschedule_booking));
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (reasonGroup.getCheckedRadioButtonId() != View.NO_ID) {
            if (reasonGroup.getCheckedRadioButtonId() == R.id.radio_btn_3) {
              reason = otherReasonInput.getText().toString();
            }
            // Rescheduling is not sent from here: the reason and key_type 2 go back to the caller
            // as an OK result.
            Intent intent = new Intent();
            intent.putExtra("reason", reason);
            intent.putExtra("key_type", 2);
            setResult(RESULT_OK, intent);
            finish();
          } else {
            DialogUtils.showToast(context, getString(R.string.cancel_error_msg));
          }
          FenritecApplication.getInstance().getAnalyticsTracker().trackRescheduleClick(token.getQueueId());
        }
      });
      break;

    default:
      break;
    }
    // Free-text field starts hidden and only the third option reveals it; the listener is attached
    // after the switch, so it applies for every reason type.
    otherReasonInput.setVisibility(View.GONE);
    reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int id) {
        switch (id) {
        case R.id.radio_btn_1:
          reason = reasonButton1.getText().toString();
          // Switching away clears the typed text, so returning to the third option starts from an
          // empty field.
          otherReasonInput.setText("");
          otherReasonInput.setVisibility(View.GONE);
          AppUtils.hideKeyboard(context, otherReasonInput);
          break;

        case R.id.radio_btn_2:
          reason = reasonButton2.getText().toString();
          otherReasonInput.setText("");
          otherReasonInput.setVisibility(View.GONE);
          AppUtils.hideKeyboard(context, otherReasonInput);
          break;

        case R.id.radio_btn_3:
          reason = reasonButton3.getText().toString();
          otherReasonInput.setVisibility(View.VISIBLE);
          otherReasonInput.requestFocus();
          AppUtils.showKeyboard(context, otherReasonInput);
          break;

        default:
          break;
        }
      }
    });
  }


  /**
   * Call the API to submit the token cancellation request.
   */
  private void submitCancellation() {
    // Progress dialog stays up until one of the callbacks hides it.
    DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

    JsonObject param = new JsonObject();
    // Request body: status T_CANCEL with the queue and token ids and the reason; cancelCode and
    // channelId are sent as 0.
    param.addProperty("statusType", "T_CANCEL");
    param.addProperty("queueId", token.getQueueId());
    param.addProperty("tokenId", token.getTokenId());
    param.addProperty("reason", reason);
    param.addProperty("cancelCode", 0);
    param.addProperty("channelId", 0);

    ApiFactory.createDefaultService().changeTokenStatus(param, new Callback() {
      @Override
      public void success(Object result, Response response) {
        handleResponse((BaseVo) result, response);
      }

      public void handleResponse(BaseVo object, Response response) {
        DialogUtils.hideProgressDialog();
        // A false success means the server answered but refused; its error is mapped to a message
        // in a dialog and the screen stays open for another try.
        if (object.getSuccess()) {
          DialogUtils.showToast(context, getString(R.string.you_have_canceled_token));
          FenritecApplication.getInstance().getAnalyticsTracker().trackTokenCancelled(
              token.getBusinessName(),
              token.getQueueName(),
              token.getQueueId(),
              token.getTokenId(),
              token.getTokenNumber(),
              "Live status view");
          // Increment user cancellation count
          if (isCancellableType() && !beforeThreshold) {
            // Only cancellations that fall under the policy and come after the cut-off bump the
            // stored counter; a missing key starts from 0, so the first counted cancellation
            // stores 1.
            int counter =
              prefs.getInt("com.fenritec.user.data.user_cancellation_count", 0);
            prefs.putInt("com.fenritec.user.data.user_cancellation_count", ++counter);
          }
          FenritecApplication.getInstance().getAnalyticsTracker()
            .trackCancellationPolicy(beforeThreshold, cancellationLimit);
          // The caller gets T_CANCEL true, key_type 1 and the threshold flag, which tell a cancel
          // result apart from the reschedule result.
          Intent intent = new Intent();
          Bundle data = new Bundle();
          data.putBoolean("T_CANCEL", true);
          data.putInt("key_type", 1);
          data.putBoolean("isBeforeThreshold", beforeThreshold);
          intent.putExtras(data);
          setResult(RESULT_OK, intent);
          finish();

        } else {
          DialogUtils.showAlertDialog(context, null,
              ErrorResponse.getErrorMessage(object.getError(), context),
              context.getString(R.string.label_ok), null, null, null, true);
        }
      }
      @Override
      public void failure(RetrofitError error) {
        // Transport or conversion failures show a generic error toast and leave the screen open.
        DialogUtils.hideProgressDialog();
        DialogUtils.showToast(context, context.getString(R.string.error_unknown));
      }
    });
  }


  /**
   * Handler for the positive button in Cancellation/Rescheduling dialog.
   * @param action Dialog ID
   */
  @Override
  public void onActionConfirmed(int action) {
    // Only action 1, the pre-cancel dialog, submits; any other action is ignored.
    if (action == 1) {
      submitCancellation();
    }
  }
}
