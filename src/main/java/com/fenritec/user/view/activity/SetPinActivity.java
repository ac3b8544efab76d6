/*
 * PIN screen that works in one of three modes chosen by intent extras: set a new PIN, confirm it,
 * or log in with an existing one. Four digits in set mode open a second instance of this activity
 * in confirm mode, carrying the first PIN, the mobile number, the reset flag and the return-flow
 * flag. The confirm instance sends a matching PIN through LoginPresenter.requestPin, and login
 * mode calls loginWithPin. The presenter reports back through the LoginView methods here, and an
 * OK result from the confirm instance is handed back to this instance's caller.
 */
package com.fenritec.user.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.presenter.LoginPresenter;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.view.LoginView;
import com.fenritec.user.widgets.PinEntryEditText;

public class SetPinActivity extends BaseActivity implements LoginView {

    public static final int requestCode = FenritecApplication.nextRequestCode();

    private LoginPresenter pinPresenter;
    private PinEntryEditText pinEditText;
    private TextView forgotPinText;
    private TextView titleText;
    private TextView subtitleText;
    private String mobile;
    private boolean isSetNewPin;
    private boolean isSetConfirmPin;
    private boolean isResetPin;
	/**
	 * When true, a finished login returns a result to the caller instead of opening MainActivity.
	 */
	private boolean returnFlow = false;
    /**
     * Only set in the confirm instance, from the "FirstEnteredPin" extra.
     */
    private String firstEnteredPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_set_pin, true);

        pinEditText = (PinEntryEditText) findViewById(R.id.edit_text_pin);
        forgotPinText = (TextView) findViewById(R.id.text_view_forgot_pin);
        titleText = (TextView) findViewById(R.id.text_view_title);
        subtitleText = (TextView) findViewById(R.id.text_view_sub_title);

        pinPresenter = new LoginPresenter(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("mobile")) {
            mobile = extras.getString("mobile");
        }
        if (extras != null && extras.containsKey("isSetNewPin")) {
            isSetNewPin = extras.getBoolean("isSetNewPin");
        }
        if (extras != null && extras.containsKey("isSetConfirmPin")) {
            isSetConfirmPin = extras.getBoolean("isSetConfirmPin");
        }
        if (extras != null && extras.containsKey("isResetPin")) {
            isResetPin = extras.getBoolean("isResetPin");
        }
		if (extras != null && extras.containsKey("return_flow")) {
			returnFlow = extras.getBoolean("return_flow");
		}

        if (isSetNewPin) {
            titleText.setText(getString(R.string.set_pin));
            subtitleText.setText(getString(R.string.set_pin_help));
            forgotPinText.setVisibility(View.GONE);
        }

        // Applied after the set-new texts, so the confirm texts win if both flags are set.
        if (isSetConfirmPin) {
            titleText.setText(getString(R.string.confirm_pin));
            subtitleText.setText(getString(R.string.confirm_pin_help));
            forgotPinText.setVisibility(View.GONE);
        }

        if (extras != null && extras.containsKey("FirstEnteredPin")) {
            firstEnteredPin = extras.getString("FirstEnteredPin");
        }

        pinEditText.requestFocus();
        pinEditText.setAnimateText(true);
        pinEditText.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                // Entries of any other length are ignored.
                if (str.toString().length() == 4) {
                    if (isSetNewPin) {
                        // redirect to confirm pin screen
                        Intent intent = new Intent(SetPinActivity.this, SetPinActivity.class);
                        intent.putExtra("isSetConfirmPin", true);
                        intent.putExtra("mobile", mobile);
                        intent.putExtra("FirstEnteredPin", str.toString());
                        // Forwarded so the confirm instance can pass it to requestPin and return
                        // it in onPinResetSuccess.
                        intent.putExtra("isResetPin", isResetPin);
						if (returnFlow) {
							intent.putExtra("return_flow", true);
						}
                        // The request code is not checked in onActivityResult, only the result
                        // code.
                        startActivityForResult(intent, 1212);
                    } else if (isSetConfirmPin) {

                        if (str.toString().equals(firstEnteredPin)) {
                            // set pin API call
                            pinPresenter.requestPin(mobile, str.toString(), isResetPin);
                        } else {
                            DialogUtils.showAlertDialog(context, null, getString(R.string.pin_does_not_match), context.getString(R.string.label_ok), null, null, null, true);
                            // The entry is cleared so the user can retype on this confirm screen
                            // without going back.
                            pinEditText.setText("");
                        }
                    } else {
                        // With neither flag set this is login mode, the only mode where the
                        // forgot-PIN link stays visible.
                        pinPresenter.loginWithPin(mobile, str.toString());
                    }
                }
            }
        });

        forgotPinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinPresenter.requestPinReset(mobile);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Set Pin Screen", getClass().getSimpleName());
    }

    @Override
    public void navigateToMain() {
		// The return flow finishes with "login_success"; otherwise MainActivity starts in a
		// cleared task, so back does not lead to the PIN screens.
		if (returnFlow) {
			Intent intent = new Intent();
			intent.putExtra("login_success", true);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
    }

    /**
     * This callback and the three after it are empty, so those presenter events change nothing on
     * this screen.
     */
    @Override
    public void setInputEnabled(boolean enabled) {

    }

    @Override
    public void onAttemptsExceeded() {
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public void onPinMismatch() {
    }

    @Override
    public void onPinCleared() {

    }

    @Override
    public void showPinSmsSent() {
        DialogUtils.showAlertDialog(context, null, getString(R.string.pin_sms_sent), context.getString(R.string.label_ok), null, null, null, true);
    }

    @Override
    public void onPinResetSuccess() {
        DialogUtils.showToast(context, getString(R.string.pin_reset_success));

        // Returns isResetPin to the caller; in the confirm instance that caller is the set-new
        // instance, which forwards it on.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isResetPin", isResetPin);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void showLoading(boolean fullscreen) {
        // The fullscreen flag is ignored; the same dialog is always shown.
        DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
    }

    @Override
    public void hideLoading() {
        DialogUtils.hideProgressDialog();
    }

    @Override
    public void showNoInternet() {
        DialogUtils.showAlertDialog(context, getString(R.string.no_internet), getString(R.string.please_connect_to_internet), context.getString(R.string.label_ok), null, null, null, true);
    }

    @Override
    public void showError(String message) {
        DialogUtils.showAlertDialog(context, null, message, getString(R.string.label_ok), null, null, null, true);

        // Clearing lets the next PIN be entered from the first digit after an error.
        if (pinEditText != null) {
            pinEditText.setText("");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result from the confirm screen also closes this screen, whatever the request
        // code, and is passed on to this screen's caller (login_success, isResetPin).
        if (resultCode != RESULT_OK) {
            return;
        }

		setResult(RESULT_OK, data);
		finish();
    }
}
