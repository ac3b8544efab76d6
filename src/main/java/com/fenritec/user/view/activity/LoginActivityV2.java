/*
 * Takes a mobile number and hands it to LoginPresenter, which is built with this screen as its
 * LoginView. The LoginView methods here route to the next screen: the PIN screen when a PIN
 * exists, an SMS OTP request and then the OTP screen, sign-up for an unknown number, or input and
 * error dialogs. The typed number is kept in a field because these callbacks run later and pass it
 * on as "mobile". The return-flow flag is passed to each next screen. Any result carrying
 * login_success is forwarded to this screen's caller, which then finishes this screen.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.presenter.LoginPresenter;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.view.LoginView;
import com.fenritec.user.vo.BaseVo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Mobile number entry. A known number goes on to its PIN (when one is set) or to the OTP screen;
 * an unknown number goes to sign-up. "show_skip" offers a way straight to the main screen. In the
 * return flow ("return_flow", or a caller that asks for the sign-up page and waits for a result)
 * the login_success result of the next screens is handed back to the caller.
 */
public class LoginActivityV2 extends BaseActivity implements LoginView {

    private EditText mobileInput;
    private Button continueButton;
    private TextView skipView;
    private LoginPresenter presenter;
    /**
     * Set only on a continue click, trimmed. The callbacks that open the PIN, OTP and sign-up
     * screens read it later.
     */
    private String mobile;
    /**
     * Passed as "return_flow" to every screen opened from here, so the login_success result comes
     * back through onActivityResult.
     */
    private boolean returnFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showSkip = getIntent().getBooleanExtra("show_skip", false);
        // Either extra turns the return flow on. A caller that asks for the sign-up page gets the
        // same handling as an explicit return flow.
        returnFlow = getIntent().getBooleanExtra("return_flow", false)
                || getIntent().getBooleanExtra("show_sign_up_page", false);
        setContentLayout(R.layout.activity_login_v2, !showSkip);

        mobileInput = (EditText) findViewById(R.id.edit_text_mobile);
        continueButton = (Button) findViewById(R.id.button_continue);
        skipView = (TextView) findViewById(R.id.text_view_skip);
        presenter = new LoginPresenter(this);

        skipView.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenritecApplication.getInstance().getAnalyticsTracker().trackSkipLogin();
                // Finishing here means back from the main screen does not return to login.
                startActivity(new Intent(LoginActivityV2.this, MainActivity.class));
                finish();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only trimmed here. Checking the number is left to the presenter, which reports
                // bad input through showInvalidInput.
                mobile = mobileInput.getText().toString().trim();
                presenter.requestOtp(mobile);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Login Screen",
                getClass().getSimpleName());
    }

    @Override
    public void onLoginSuccess(boolean isPinSet) {
        if (isPinSet) {
            // An existing PIN: SetPinActivity with neither set-pin flag asks for it.
            prefs.putBoolean("com.fenritec.user.data.is_pin_set", true);
            Intent intent = new Intent(context, SetPinActivity.class);
            intent.putExtra("mobile", mobile);
            if (returnFlow) {
                intent.putExtra("return_flow", true);
            }
            // The PIN screen's answer arrives in onActivityResult, where only a login_success
            // result is acted on.
            startActivityForResult(intent, SetPinActivity.requestCode);
        } else {
            // As DetectOtpActivity does after the same answer: send the SMS OTP, then verify it.
            sendOtp();
        }
    }

    private void sendOtp() {
        DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
        JsonObject param = new JsonObject();
        param.addProperty("mobile", mobile);
        // isSmsOtp 1 asks for the OTP by SMS before the OTP screen opens.
        param.addProperty("isSmsOtp", 1);
        ApiFactory.createDefaultService().generateOtp(param, new Callback<BaseVo>() {
            @Override
            public void success(BaseVo object, Response response) {
                DialogUtils.hideProgressDialog();
                // Only a successful request opens the OTP screen. A server error shows its message
                // in a dialog and leaves the user here to try again.
                if (object.getSuccess()) {
                    openOtpScreen();
                } else {
                    showError(ErrorResponse.getErrorMessage(object.getError(), context));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                DialogUtils.hideProgressDialog();
                // A network failure is passed to ErrorHelper, and the screen stays on the number
                // entry.
                ErrorHelper.handleError(context, error);
            }
        });
    }

    @Override
    public void openOtpScreen() {
        Intent intent = new Intent(context, DetectOtpActivity.class);
        intent.putExtra("mobile", mobile);
        if (returnFlow) {
            intent.putExtra("return_flow", true);
        }
        // otp_type 1 is set on every launch from this screen, with the number and the return-flow
        // flag.
        intent.putExtra("otp_type", 1);
        startActivityForResult(intent, DetectOtpActivity.launchCode);
    }

    @Override
    public void onUserNotFound() {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra("mobile", mobile);
        if (returnFlow) {
            intent.putExtra("return_flow", true);
        }
        // Sign-up gets the typed number so the user does not enter it again.
        startActivityForResult(intent, SignUpActivity.requestCode);
    }

    @Override
    public void showInvalidInput() {
        mobileInput.setError(getString(R.string.please_enter_mobile));
    }

    @Override
    public Context getContext() {
        // Returns the inherited context, the same one used for the dialogs and intents here.
        return context;
    }

    @Override
    public void showProgress(boolean showKeyboard) {
        // Both progress methods share one dialog helper, so hideProgress also closes the dialog
        // that sendOtp opened.
        DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
    }

    @Override
    public void hideProgress() {
        DialogUtils.hideProgressDialog();
    }

    @Override
    public void showNoInternet() {
        DialogUtils.showAlertDialog(context, getString(R.string.no_internet),
                getString(R.string.please_connect_to_internet), getString(R.string.label_ok),
                null, null, null, true);
    }

    @Override
    public void showError(String message) {
        DialogUtils.showAlertDialog(context, null, message, getString(R.string.label_ok),
                null, null, null, true);
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("");
        // A login_success from sign-up, OTP or PIN is handed back to this screen's caller.
        if (data != null) {
            Bundle extras = data.getExtras();
            // Forwarded whatever the request code or result code, as long as the extra is present.
            // Results without login_success leave this screen open.
            if (extras != null && extras.containsKey("login_success")) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
