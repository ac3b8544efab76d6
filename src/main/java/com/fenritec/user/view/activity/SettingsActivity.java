/*
 * Shows the settings rows and routes every row tap through one click handler. The language, refer
 * and rate-us rows start their own screens. The contact, help and about rows only build an intent,
 * which a shared block at the end starts, showing a toast if it fails. The language row is visible
 * only to OTP-verified users. Its label is worked out from the stored preference and language
 * list, and it is worked out again when the language screen returns RESULT_OK.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.NotificationLanguageFragment;
import com.fenritec.user.vo.Language;
import com.fenritec.user.vo.UserPreference;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layoutLanguage, layoutReferFriend, layoutContactUs, layoutHelpUsImprove, layoutAbout, layoutRateUs;
    private TextView tvLanguage;

    private void initViews() {
        layoutLanguage = findViewById(R.id.layout_language);
        layoutReferFriend = findViewById(R.id.layout_refer_friend);
        layoutContactUs = findViewById(R.id.layout_contact_us);
        layoutHelpUsImprove = findViewById(R.id.layout_help_us_improve);
        layoutAbout = findViewById(R.id.layout_about);
        layoutRateUs = findViewById(R.id.layout_rate_us);
        tvLanguage = findViewById(R.id.tv_language);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_settings, true);
        setTitle(getString(R.string.settings));
        initViews();
        layoutLanguage.setOnClickListener(this);
        layoutReferFriend.setOnClickListener(this);
        layoutContactUs.setOnClickListener(this);
        layoutHelpUsImprove.setOnClickListener(this);
        layoutAbout.setOnClickListener(this);
        layoutRateUs.setOnClickListener(this);
        // Unverified users never see the language row, so refreshLanguageLabel is skipped and the
        // label is not filled in for them.
        if (UserStore.isOtpVerified(preferences)) {
            refreshLanguageLabel();
        } else {
            layoutLanguage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Settings Screen",
                getClass().getSimpleName());
    }

    @Override
    public void onClick(View view) {
        // The intent stays null for rows that start their own screen, so the shared start block
        // below skips them.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.layout_language:
                Intent intentFragment = new Intent(context, FragmentLauncherActivity.class);
                // The fragment to host is handed over through a static setter on the launcher
                // class, not through an intent extra, so it has to be set before the launch.
                FragmentLauncherActivity.setFragmentClassName(NotificationLanguageFragment.class.getName());
                // Starting with launchRequestCode lets onActivityResult recognise this screen's
                // return and refresh the language label.
                startActivityForResult(intentFragment, FragmentLauncherActivity.launchRequestCode);
                FenritecApplication.getInstance().getAnalyticsTracker().trackLanguageClicked();
                break;
            case R.id.layout_refer_friend:
                // Starting the chooser can throw; the failure is printed and the user gets the
                // generic unknown-error toast instead of a crash.
                try {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.im_using_fenritec));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_text));
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showToast(context, getString(R.string.error_unknown));
                }
                break;
            case R.id.layout_contact_us:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5550100100"));
                FenritecApplication.getInstance().getAnalyticsTracker().trackContactUsClicked();
                break;
            case R.id.layout_help_us_improve:
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_word) + " " + getString(R.string.enquiry));
                intent.setType("plain/text");
                FenritecApplication.getInstance().getAnalyticsTracker().trackHelpUsImproveClicked();
                break;
            case R.id.layout_about:
                intent = new Intent(context, AboutActivity.class);
                FenritecApplication.getInstance().getAnalyticsTracker().trackAboutClicked();
                break;
            case R.id.layout_rate_us:
                // AppUtils.openPlayStore starts its own screen, so intent stays null and the
                // shared block does nothing for this row.
                AppUtils.openPlayStore(context);
                FenritecApplication.getInstance().getAnalyticsTracker().trackRateUsClicked();
                break;
        }
        // Only the contact, help and about rows reach this point with an intent, and all three
        // share one try/catch and error toast.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showToast(context, getString(R.string.error_unknown));
            }
        }
    }

    /**
     * Looks up the language whose ID matches the stored user preference and shows its name. It
     * falls back to the default when no match is found.
     */
    private void refreshLanguageLabel() {
        final UserPreference preference = UserStore.getUserPreference(preferences);
        // The default is kept when there is no preference, the list is null or empty, or no ID
        // matches.
        String language = "English";
        final ArrayList<Language> languages = UserStore.getLanguages(preferences);
        if (preference != null && languages != null && languages.size() > 0) {
            // The first language with a matching ID wins and the loop stops there.
            for (Language languageObj : languages) {
                if (languageObj.getLanguageId().equals(preference.getLanguageId())) {
                    language = languageObj.getLanguageName();
                    break;
                }
            }
        }
        // A name that matches the Hindi comparison string, ignoring case, gets a dedicated label
        // resource. Any other name is upper-cased; for example "English" is shown as "ENGLISH".
        if (!language.equalsIgnoreCase(getString(R.string.compare_lang_hindi))) {
            tvLanguage.setText(language.toUpperCase());
        } else {
            tvLanguage.setText(getString(R.string.lang_hindi));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the language launcher refreshes the label; a cancelled or other
        // result leaves the old text in place.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == FragmentLauncherActivity.launchRequestCode) {
                    refreshLanguageLabel();
                }
        }
    }
}
