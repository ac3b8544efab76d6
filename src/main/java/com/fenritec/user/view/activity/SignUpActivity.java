/*
 * Collects a user name for a mobile number passed in by the caller and asks LoginPresenter to
 * create the user. The presenter answers through LoginView callbacks: a name error, progress,
 * alerts, or openOtpScreen. openOtpScreen starts DetectOtpActivity for a result. When that result
 * carries a "login_success" extra, the same data is passed back to this screen's caller and the
 * screen finishes.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.presenter.LoginPresenter;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.view.LoginView;

public class SignUpActivity extends BaseActivity implements LoginView {
    private MaterialEditText etUserName;
    private Button btnSignUp;
    private LoginPresenter presenter;
    private String mobile;
    private boolean returnFlow = false;
    /**
     * The request code is taken from FenritecApplication.nextRequestCode() once, when the class
     * loads.
     */
    public static final int requestCode = FenritecApplication.nextRequestCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_sign_up, true);
        setTitle(getString(R.string.sign_up));
        etUserName = findViewById(R.id.edit_text_user_name);
        btnSignUp = findViewById(R.id.button_sing_up);
        presenter = new LoginPresenter(this);
        Bundle extras = getIntent().getExtras();
        // With no extras, mobile stays null and returnFlow stays false, and those values are still
        // passed to the presenter and the OTP screen.
        if (extras != null) {
            if (extras.containsKey("mobile")) {
                mobile = extras.getString("mobile");
            }
            if (extras.containsKey("return_flow")) {
                returnFlow = extras.getBoolean("return_flow");
            }
        }

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read when the button is tapped, so the presenter always sees what is
                // currently typed.
                presenter.createUser(mobile, etUserName.getText().toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Sign Up Screen",
                getClass().getSimpleName());
    }

    @Override
    public void showUserNameError() {
        etUserName.setError(getString(R.string.please_enter_user_name));
    }

    @Override
    public void showMobileError() {

    }

    @Override
    public void openSignUp() {

    }

    @Override
    public void navigateAfterCheck(boolean userExist) {

    }

    @Override
    public void openOtpScreen() {
        // The PIN-set flag is cleared before OTP verification starts for the new account.
        preferences.put("com.fenritec.user.data.is_pin_set", false);
        Intent intent = new Intent(context, DetectOtpActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("user_name", etUserName.getText().toString());
        // The return_flow extra is added only when it was true on entry; otherwise it is left out,
        // not sent as false.
        if (returnFlow) {
            intent.putExtra("return_flow", true);
        }
        intent.putExtra("otp_type", 2);
        // The OTP screen's result comes back to onActivityResult, which decides whether to finish
        // this screen.
        startActivityForResult(intent, DetectOtpActivity.launchCode);
    }

    @Override
    public void goToMain() {

    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void showProgress(boolean showKeyboard) {
        // The progress dialog is shown the same way whatever the showKeyboard argument is, and it
        // cannot be cancelled from this call.
        DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
    }

    @Override
    public void hideProgress() {
        DialogUtils.hideProgressDialog();
    }

    @Override
    public void showNoInternetDialog() {
        DialogUtils.showAlertDialog(context, getString(R.string.no_internet),
                getString(R.string.please_connect_to_internet), context.getString(R.string.label_ok),
                null, null, null, true);
    }

    @Override
    public void showError(String message) {
        DialogUtils.showAlertDialog(context, null, message, getString(R.string.label_ok),
                null, null, null, true);
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before the activity is torn down, so it no longer holds this
        // view.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("");
        // requestCode and resultCode are not checked. Any returned intent with a "login_success"
        // extra is passed upward with RESULT_OK and ends this screen.
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("login_success")) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onLoginFailed() {
    }

    @Override
    public void onResendOtp() {
    }
}
