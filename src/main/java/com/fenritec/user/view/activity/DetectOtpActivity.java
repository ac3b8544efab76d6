/*
 * Verifies a user's mobile number with a one-time password in two modes from the "otp_type" extra:
 * 1 verifies an existing account, 2 registers a new one using "user_name". Verifying and changing
 * the number go through LoginPresenter, and results come back through the LoginView methods at the
 * end. Resending by SMS and requesting a voice call are made directly against the API here. The
 * mobile field holds the number the OTP was last sent to and is updated whenever a new number is
 * accepted, so later verify and call requests use it. After success the screen either returns a
 * result to its caller or opens the main screen, depending on "return_flow".
 */
package com.fenritec.user.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.presenter.LoginPresenter;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.view.LoginView;
import com.fenritec.user.vo.BaseVo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity to let the user enter the OTP sent to their mobile and verify the account.
 */
public class DetectOtpActivity extends BaseActivity
    implements View.OnClickListener, LoginView {

  public static final int launchCode = FenritecApplication.nextRequestCode();

  private EditText otpInput;
  private Button verifyButton;
  private EditText mobileInput;
  private ImageView editNumberIcon;
  private TextView submitNumberView, getViaCallView, resendOtpView;
  /**
   * mobile is the number the current OTP belongs to; the text field may differ from it while the
   * user is editing.
   */
  private String mobile, userName;
  /**
   * When true, success finishes with a result instead of opening the main screen, and the flag is
   * forwarded to PIN setup.
   */
  private boolean returnFlow = false;
  /**
   * 1 verifies an existing account, 2 registers; any other value gives the verify button no
   * action.
   */
  private int otpType;
  private LoginPresenter otpPresenter;


  private void initViews() {
    otpInput = (EditText) findViewById(R.id.edit_text_otp);
    verifyButton = (Button) findViewById(R.id.button_verify_account);
    mobileInput = (EditText) findViewById(R.id.edit_text_show_mobile_number);
    editNumberIcon = (ImageView) findViewById(R.id.image_view_edit_number);
    submitNumberView = (TextView) findViewById(R.id.text_view_submit_number);
    getViaCallView = (TextView) findViewById(R.id.text_view_get_via_call);
    resendOtpView = (TextView) findViewById(R.id.text_view_resend_otp);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.activity_detect_otp, true);
    setTitle(getString(R.string.otp_verification));
    initViews();
    otpPresenter = new LoginPresenter(this);

    // Get data passed in the Intent
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      if (bundle.containsKey("mobile")) {
        mobile = bundle.getString("mobile");
      }
      if(bundle.containsKey("return_flow")) {
        returnFlow = bundle.getBoolean("return_flow");
      }
      if (bundle.containsKey("otp_type")) {
        otpType = bundle.getInt("otp_type");
      }
      // user_name is read only in register mode, where a changed number is submitted through
      // createUser together with this name.
      if (otpType == 2) {
        userName = bundle.getString("user_name");
        Logger.logDebug("Name:::" + otpType);
      }
    }

    mobileInput.setText(mobile);
    // Verify starts disabled; the watcher below enables it only while the trimmed OTP text is
    // non-empty, so whitespace alone keeps it off.
    verifyButton.setEnabled(false);

    otpInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (otpInput.getText().toString().trim().length() > 0) {
          verifyButton.setEnabled(true);
        } else {
          verifyButton.setEnabled(false);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
      }
    });

    verifyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both modes send the trimmed OTP with the stored mobile, not with the field text.
        switch (otpType) {
        case 1:
          otpPresenter.verifyOtp(mobile, otpInput.getText().toString().trim());
          break;

        case 2:
          otpPresenter.registerUser(mobile, otpInput.getText().toString().trim());
          break;

          default:
            break;
        }
      }
    });

    editNumberIcon.setOnClickListener(this);
    submitNumberView.setOnClickListener(this);
    getViaCallView.setOnClickListener(this);
    resendOtpView.setOnClickListener(this);

    FenritecApplication.getInstance().getAnalyticsTracker()
    .trackScreenView(this, "Detect OTP Screen", getClass().getSimpleName());
  }


  @Override
  public void onClick(View view) {
    switch(view.getId()) {
    case R.id.image_view_edit_number:
      enableMobileEdit();
      break;

    case R.id.text_view_submit_number:
      // Submitting an unchanged number just closes editing; a changed one goes to the presenter,
      // through createUser in register mode and otherwise as a fresh OTP request.
      if (!mobile.equals(mobileInput.getText().toString())) {
        if (otpType == 2) {
          otpPresenter.createUser(mobileInput.getText().toString(), userName);
        } else {
          otpPresenter.requestOtp(mobileInput.getText().toString());
        }
      } else {
        disableMobileEdit();
      }
      break;

    case R.id.text_view_resend_otp:
      // SMS resend uses the current field text; on success sendOtp stores it as the mobile.
      sendOtp(mobileInput.getText().toString().trim(), 1);
      break;

    case R.id.text_view_get_via_call:
      // The call goes to the last number the server accepted. Resending by SMS instead uses the
      // current field text, which may have been edited.
      sendOtpByCall(mobile);
      break;

    default:
      break;
    }
  }


  /**
   * Generate an OTP for the given mobile.
   * @param mobile : Contact number for which OTP has to be generated.
   * @param isSmsOtp : 1 to send the OTP by SMS, 0 to deliver it by call.
   */
  private void sendOtp(String mobile, final int isSmsOtp) {
    DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

    JsonObject param = new JsonObject();
    param.addProperty("mobile", mobile);
    param.addProperty("isSmsOtp", isSmsOtp);

    ApiFactory.createDefaultService().generateOtp(param, new Callback() {
      @Override
      public void success(Object result, Response response) {
        handleResponse((BaseVo) result, response);
      }

      public void handleResponse(BaseVo object, Response response) {
        DialogUtils.hideProgressDialog();
        if (object.getSuccess()) {
          // The OTP now goes to this number, so verify and call use it from here on.
          DetectOtpActivity.this.mobile = mobile.trim();
          // Only the voice path (0) shows the calling toast; a successful SMS send is silent.
          if (isSmsOtp == 0) {
            DialogUtils.showToast(DetectOtpActivity.this, getString(R.string.attempting_to_call));
          }
        } else {
          // On a refusal the stored mobile is left unchanged and the mapped server error is shown.
          DialogUtils.showAlertDialog(context, null,
              ErrorResponse.getErrorMessage(object.getError(), context),
              context.getString(R.string.label_ok), null, null, null, true);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        DialogUtils.hideProgressDialog();
        // Network and conversion failures go to the shared error handler.
        ErrorHelper.handleError(context, error);
      }
    });
  }


  /**
   * Attempt an automatic call to user's mobile
   * @param mobile: User's Contact number.
   */
  private void sendOtpByCall(String mobile) {
    DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

    JsonObject param = new JsonObject();
    param.addProperty("mobile", mobile);

    // Voice request sends only the number; success shows a calling toast and leaves the stored
    // mobile as it is.
    ApiFactory.createDefaultService().generateOtpVoice(param, new Callback() {
      @Override
      public void success(Object result, Response response) {
        handleResponse((BaseVo) result, response);
      }

      public void handleResponse(BaseVo object, Response response) {
        DialogUtils.hideProgressDialog();
        if (!object.getSuccess()) {
          DialogUtils.showAlertDialog(context, null,
              ErrorResponse.getErrorMessage(object.getError(), context),
              context.getString(R.string.label_ok), null, null, null, true);
        } else {
          DialogUtils.showToast(DetectOtpActivity.this, getString(R.string.attempting_to_call));
        }
      }

      @Override
      public void failure(RetrofitError error) {
        DialogUtils.hideProgressDialog();
        ErrorHelper.handleError(context, error);
      }
    });
  }


  @Override
  public void onResume() {
    super.onResume();
    FenritecApplication.getInstance().getAnalyticsTracker()
    .trackScreenView(this, "Detect OTP Screen", getClass().getSimpleName());
  }



  private void enableMobileEdit() {
    // The edit icon is made INVISIBLE, so it keeps its space, while the submit text appears;
    // disableMobileEdit reverses this and removes the submit text with GONE.
    editNumberIcon.setVisibility(View.INVISIBLE);
    submitNumberView.setVisibility(View.VISIBLE);
    mobileInput.setEnabled(true);
  }


  private void disableMobileEdit() {
    editNumberIcon.setVisibility(View.VISIBLE);
    submitNumberView.setVisibility(View.GONE);
    mobileInput.setEnabled(false);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_timeslots, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Help opens the FAQ list, initialising the helper first when it is not yet ready.
    if (id == R.id.action_help) {
      FreshchatHelper freshchatHelper = new FreshchatHelper(context);
      if(!freshchatHelper.isInitialized()) {
        freshchatHelper.init();
      }
      freshchatHelper.showAllFaqs();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  protected void onDestroy() {
    otpPresenter.detachView();
    super.onDestroy();
  }


  @Override
  public void onVerifyResult(boolean isPinSet) {
    disableMobileEdit();
    // The submitted number is the one the OTP now goes to, so verify and call use it from here on.
    mobile = mobileInput.getText().toString().trim();
    // When isPinSet is true the flag is saved and SetPinActivity opens for a result with the
    // number and, when set, return_flow; otherwise an SMS OTP goes to the field text.
    if (isPinSet) {
      prefs.putBoolean("com.fenritec.user.data.is_pin_set", true);
      Intent intent = new Intent(DetectOtpActivity.this, SetPinActivity.class);
      intent.putExtra("mobile", mobileInput.getText().toString().trim());
      if (returnFlow) {
        intent.putExtra("return_flow", true);
      }
      startActivityForResult(intent, SetPinActivity.requestCode);
    } else {
      sendOtp(mobileInput.getText().toString(), 1);
    }
  }


  @Override
  public void openOtpScreen() {
    // Sign-up: the changed number is signed up and its OTP sent, so verify and call use it now.
    disableMobileEdit();
    mobile = mobileInput.getText().toString().trim();
  }


  @Override
  public void navigateAfterVerify() {
    // In the return flow the screen ends with login_success true for the caller.
    if (returnFlow) {
      // Go back to where we were. Return success.
      Intent intent = new Intent();
      intent.putExtra("login_success", true);
      setResult(RESULT_OK, intent);
      finish();
    } else {
      Intent intent = new Intent(DetectOtpActivity.this, MainActivity.class);
      // NEW_TASK combined with CLEAR_TASK drops the existing task, so back does not return to the
      // login screens.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    }
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public void showMobileRequired() {
    DialogUtils.showToast(this, getString(R.string.please_enter_mobile));
  }

  @Override
  public void showLoading(boolean active) {
    // Shows the same progress dialog as the direct API calls whatever active is; hideLoading
    // closes it.
    DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
  }

  @Override
  public void hideLoading() {
    DialogUtils.hideProgressDialog();
  }


  /**
   * Show no internet dialog.
   */
  @Override
  public void showNoInternet() {
    DialogUtils.showAlertDialog(context,
        getString(R.string.no_internet),
        getString(R.string.please_connect_to_internet),
        context.getString(R.string.label_ok), null, null, null, true);
  }

  @Override
  public void showMessage(String message) {
    DialogUtils.showAlertDialog(context, null, message, getString(R.string.label_ok),
        null, null, null, true);
  }

  @Override
  public void onOtpExpired() {
  }

  @Override
  public void onPinRequired() {
  }

  @Override
  public void onResendSms() {
    // The number field is locked again before a fresh SMS OTP goes to its text, which becomes the
    // stored mobile once the server accepts it.
    disableMobileEdit();
    sendOtp(mobileInput.getText().toString(), 1);
  }

  @Override
  public void onOtpResent() {
  }

  @Override
  public void onSetupDone() {
  }
}
