/*
 * Gives the screens that extend it a common setup. onCreate locks the screen to portrait, fills
 * the shared activity, context and preference fields, and picks a theme from the stored user tier.
 * The subclass then sets its layout through setupLayout or one of its two aliases. The progress
 * and error helpers find the subclass's views by checking several alias fields in a fixed order,
 * and showError hides the progress view before it fills in the error view's title, message, icon
 * and retry button. changeTokenStatus sends a JSON body to the default API service with the
 * caller's callback, and onNewIntent passes notification extras to CleverTap before the normal
 * handling.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.freemium.FreemiumTier;

import retrofit.Callback;

/**
 * Shared base for screens. It fixes portrait orientation, picks the theme from the user's tier,
 * sets up the toolbar, and offers the progress and error view helpers. Those helpers take effect
 * only once a subclass assigns its progress and error views, under any of the names below.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null until setupLayout runs, and it stays null if the layout has no toolbar_base view.
     */
    protected Toolbar toolbar;

    /**
     * Both activity and context are set to this in onCreate, so they are null before
     * super.onCreate returns.
     */
    protected Activity activity;
    protected PreferenceHelper session;
    /**
     * Subclasses assign these. progressView() and errorView() check them before any alias.
     */
    protected View progressBar;
    protected View emptyView;

    // The same activity, preferences and views under the names the screens use.
    protected Context context;
    /**
     * After onCreate, all three hold the same PreferenceHelper instance as session.
     */
    protected PreferenceHelper preferences, prefs, preferenceHelper;
    /**
     * progressView() reads these after progressBar, in the order they are declared here.
     */
    protected View progressLayout, progressBarLayout, progressView;
    /**
     * errorView() reads these after emptyView, with emptyLayout first.
     */
    protected View emptyLayout, emptyViewLayout;

    private final int greyColor = Color.parseColor("#c8c8c9");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is requested before super.onCreate, ahead of any layout work.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        activity = this;
        session = new PreferenceHelper(activity);
        context = this;
        preferences = prefs = preferenceHelper = session;
        // The theme rule: a user who passed OTP verification and has a stored tier with a base
        // price above zero gets AppTheme_NoActionBar. An unverified user, a null tier, or a price
        // of zero or less gets the Red variant, so a tier priced 0 falls to Red. setTheme runs
        // here before setupLayout inflates any views, which is why subclasses must call
        // super.onCreate before setupLayout.
        if (UserStore.isOtpVerified(session)) {
            FreemiumTier tier = UserStore.getUserTier(session);
            if (tier != null && tier.getBasePrice() > 0) {
                setTheme(R.style.AppTheme_NoActionBar);
            }
            else {
                setTheme(R.style.AppTheme_NoActionBar_Red);
            }
        }
        else {
            setTheme(R.style.AppTheme_NoActionBar_Red);
        }

        TextView abTitle;
        try {
            // Looks up the platform's action_bar_title id by name. With a toolbar-based action bar
            // this view may not exist, so the null case only logs a warning. Any failure while
            // loading the font asset is caught, so onCreate still finishes.
            int actionBarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
            abTitle = findViewById(actionBarTitleId);
            if (abTitle != null)
                abTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
            else
                Logger.logWarning(" title view is null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout. If the layout contains toolbar_base, this installs it as the support
     * action bar and turns the home/up button on or off with showBack. A tap on that button
     * reaches onOptionsItemSelected, which finishes the activity.
     */
    protected void setupLayout(int layoutResId, boolean showBack) {
        setContentView(layoutResId);

        toolbar = findViewById(R.id.toolbar_base);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showBack);
                actionBar.setDisplayShowHomeEnabled(showBack);
                actionBar.setHomeButtonEnabled(showBack);
            }
        }
    }

    /**
     * Both this method and setLayout pass straight through to setupLayout with the same arguments.
     */
    protected void setContentLayout(int layoutResId, boolean showBack) {
        setupLayout(layoutResId, showBack);
    }

    protected void setLayout(int layoutResId, boolean showBack) {
        setupLayout(layoutResId, showBack);
    }

    /**
     * The progress and error views under whichever name the screen assigned them.
     */
    private View progressView() {
        // Returns the first non-null of progressBar, progressLayout, progressBarLayout and
        // progressView, or null if none is set. For example, a screen that sets only
        // progressLayout gets that view back.
        return progressBar != null ? progressBar : progressLayout != null ? progressLayout
                : progressBarLayout != null ? progressBarLayout : progressView;
    }

    private View errorView() {
        // Same first-non-null rule for errors: emptyView, then emptyLayout, then emptyViewLayout.
        return emptyView != null ? emptyView : emptyLayout != null ? emptyLayout : emptyViewLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home is the up arrow that setupLayout enables. It closes this screen rather than
        // starting a parent activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showError(String title, String message, int iconResId,
                          View.OnClickListener listener) {
        // Goes through errorView(), so nothing is shown when the screen assigned no error view.
        showError(errorView(), title, message, iconResId, listener);
    }

    public void showErrorView(String title, String message, int iconResId, View.OnClickListener listener) {
        showError(errorView(), title, message, iconResId, listener);
    }

    public void showErrorView(View baseView, String title, String message, int iconResId,
                              View.OnClickListener listener) {
        showError(baseView, title, message, iconResId, listener);
    }

    /**
     * The empty and error states share one view and are drawn by the same showError code.
     */
    public void showEmptyView(String title, String message, int iconResId, View.OnClickListener listener) {
        showError(errorView(), title, message, iconResId, listener);
    }

    public void showEmptyView(View baseView, String title, String message, int iconResId,
                              View.OnClickListener listener) {
        showError(baseView, title, message, iconResId, listener);
    }

    public void hideEmptyView() {
        hideErrorView(errorView());
    }

    /**
     * Unlike showError, this takes the message before the title. It shows both in an alert with an
     * OK label and passes listener to DialogUtils.
     */
    public void showErrorDialog(String message, String title, int iconResId, DialogInterface.OnClickListener listener) {
        DialogUtils.showAlertDialog(this, title, message, getString(R.string.label_ok), null, null, listener, true);
    }

    public void hideKeyboard() {
        AppUtils.hideKeyboard(this, getWindow().getDecorView());
    }

    public void showError(View baseView, String title, String message,
                          int iconResId, View.OnClickListener listener) {
        // A null base view makes the whole call do nothing, and that includes leaving the progress
        // view as it is.
        if (baseView != null) {
            // Hides the progress view first, so the error state is never left showing under a
            // spinner.
            hideLoading();
            baseView.setVisibility(View.VISIBLE);

            // Precondition: baseView must contain text_view_error_title, text_view_error_message
            // and image_view_error_icon, because these lookups are used directly.
            TextView errorTitle = baseView.findViewById(R.id.text_view_error_title);
            // A null or empty title hides the title row rather than leaving an earlier title on
            // screen. The message follows the same rule.
            if (!TextUtils.isEmpty(title)) {
                errorTitle.setText(title);
                errorTitle.setVisibility(View.VISIBLE);
            }
            else {
                errorTitle.setVisibility(View.GONE);
            }

            TextView errorMessage = baseView.findViewById(R.id.text_view_error_message);
            if (!TextUtils.isEmpty(message)) {
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            }
            else {
                errorMessage.setVisibility(View.GONE);
            }

            ImageView errorIcon = baseView.findViewById(R.id.image_view_error_icon);
            // An icon id of 0 or below hides the icon, so callers pass 0 to mean no icon.
            if (iconResId > 0) {
                errorIcon.setImageResource(iconResId);
                errorIcon.setVisibility(View.VISIBLE);
            }
            else {
                errorIcon.setVisibility(View.GONE);
            }

            TextView tryAgain = baseView.findViewById(R.id.view_try_again);
            // The retry button is optional in the layout. It is shown only when it exists and a
            // listener is given. With a null listener, its visibility and click handler stay as
            // they were.
            if (tryAgain != null && listener != null) {
                tryAgain.setText(getString(R.string.try_again));
                tryAgain.setVisibility(View.VISIBLE);
                tryAgain.setOnClickListener(listener);
            }
        }
    }

    public void hideErrorView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        // Does nothing when the screen set no progress view under any of the alias names.
        if (progressView() != null) {
            progressView().setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (progressView() != null) {
            progressView().setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        showProgress();
    }

    public void showProgressBar() {
        showProgress();
    }

    public void hideProgress() {
        hideLoading();
    }

    public void hideProgressBar() {
        hideLoading();
    }

    /**
     * When showProgress is true, this opens a wait dialog that nothing here hides, so the callback
     * has to close it. The body holds statusType, queueId and tokenId, plus reason only when it is
     * non-empty, cancelCode fixed at 0, and channelId.
     */
    protected void changeTokenStatus(Context context, boolean showProgress, String statusType, Integer queueId, Integer tokenId, Callback<BaseVo> callback, String reason, int channelId) {
        if (showProgress)
            DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

        JsonObject params = new JsonObject();
        params.addProperty("statusType", statusType);
        params.addProperty("queueId", queueId);
        params.addProperty("tokenId", tokenId);
        if (!TextUtils.isEmpty(reason))
            params.addProperty("reason", reason);
        params.addProperty("cancelCode", 0);
        params.addProperty("channelId", channelId);

        // The request is asynchronous, and its result arrives only through callback.
        ApiFactory.createDefaultService().changeTokenStatus(params, callback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CleverTapAPI cleverTap;
        try {
            // Any Throwable from the CleverTap SDK is caught, including one from getInstance, so
            // super.onNewIntent always runs afterwards.
            cleverTap = CleverTapAPI.getInstance(this); // do this before super.onNewIntent();
            cleverTap.event.pushNotificationEvent(intent.getExtras());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onNewIntent(intent);
    }
}
