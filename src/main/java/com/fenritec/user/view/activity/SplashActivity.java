/*
 * Splash screen that stamps the application launch time and then chooses the next screen after a
 * short delay. If a force-logout flag is stored for the app version now running, a dialog is shown
 * first. Pressing its OK button clears the user store and both flags, then carries on with the
 * normal navigation. navigateToNextScreen sends the user to onboarding, main or login based on
 * stored flags, and then finishes the splash.
 */
package com.fenritec.user.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.UserStore;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The launch time is reset on every cold launch through the splash.
        FenritecApplication.launchTime = DateUtils.getCurrentTimeMillis();
        if (preferences.getBoolean("com.fenritec.user.data.force_logout", false)) {
            final String appVersion = preferences.getString(
                    "com.fenritec.user.data.force_app_version", null);
            // The force logout applies only when the stored version name equals the installed one.
            // Otherwise the flags are left alone and startup goes on as usual.
            if (appVersion != null && appVersion.equals(AppUtils.getAppVersionName(context))) {
                DialogUtils.showAlertDialog(context, null, getString(R.string.force_logout_msg),
                        getString(R.string.label_ok), null, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button clears the data and moves on; any other
                                // button leaves the splash where it is.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    UserStore.clearStore(context, preferences);
                                    preferences.put("com.fenritec.user.data.force_logout", null);
                                    preferences.put("com.fenritec.user.data.force_app_version", null);
                                    navigateToNextScreen();
                                }
                            }
                        }, false);
                // Returning here means navigation waits for the dialog. It also means the splash
                // screen is not tracked on this path.
                return;
            }
        }
        navigateToNextScreen();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Splash Screen",
                getClass().getSimpleName());
    }

    private void navigateToNextScreen() {
        // The Handler is created on the main thread, so the navigation runs there after a 2000 ms
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Onboarding is checked first, so a user who has not finished onboarding goes
                // there even if already OTP-verified.
                if (!preferences.getBoolean("com.fenritec.user.data.user.is_on_boarding_done", false)) {
                    intent = new Intent(SplashActivity.this, OnBoardingActivityV2.class);
                } else if (UserStore.isOtpVerified(preferences)) {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, LoginActivityV2.class);
                    // Only the login route gets the show_skip flag.
                    intent.putExtra("show_skip", true);
                }
                startActivity(intent);
                // The splash finishes after starting the next screen, so Back does not return to
                // it.
                finish();
            }
        }, 2000);
    }

}
