/*
 * Lets a logged-in user pick the language of their notifications from up to three radio buttons,
 * and saves the choice to the server. The language list and the user's preference come from
 * UserStore in the shared preferences. When the list is missing, it is fetched by city and the
 * selection is rebuilt once it arrives. Picking a button sends an update through
 * preferenceCallback, which on success stores the new language id locally, reports it to analytics
 * and closes the screen. Users without OTP verification get a login prompt instead; coming back
 * from login with request code 111 runs both fetches again.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.NetworkUtils;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Language;
import com.fenritec.user.vo.UserPreference;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationLanguageFragment extends BaseFragment {

  private RadioGroup radioGroup;
  private RadioButton englishButton, marathiButton, hindiButton;
  /**
   * Id of the checked language. 0 means none is chosen, and savePreference sends nothing while it
   * is 0.
   */
  private int languageId = 0;
  /**
   * Written only in savePreference, just before the request goes out, and read back by
   * preferenceCallback.
   */
  private int sentLanguageId;
  /**
   * Preference cached by UserStore. Its user id, opt-in flag and preference id make up each update
   * request, and after a successful save its language id is changed in place.
   */
  private UserPreference userPreference;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.fragment_notification_language, container, false);
  }

  @Override public void onResume() {
    super.onResume();
    FenritecApplication.getInstance()
        .getAnalyticsTracker()
        .trackScreen(getActivity(), "Notification Language Change Screen",
            getActivity().getClass().getSimpleName());
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    setupLanguageSelection();
    // The screen needs OTP verification, so login opens at once with request code 111, which
    // onActivityResult handles. The empty state set up in setupLanguageSelection stays behind the
    // login screen as a second way in.
    if (!UserStore.isOtpVerified(preferences)) {
      Intent intent = new Intent(getActivity(), LoginActivityV2.class);
      intent.putExtra("show_sign_up_page", true);
      intent.putExtra("show_skip", false);
      startActivityForResult(intent, 111);
      return;
    }
  }

  private void bindViews(View view) {
    radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
    // progressLayout and emptyLayout are inherited fields that the methods below show and hide.
    progressLayout = view.findViewById(R.id.rel_lay_progress_bar);
    emptyLayout = view.findViewById(R.id.rel_lay_empty_view);
    englishButton = (RadioButton) view.findViewById(R.id.radio_button_english);
    marathiButton = (RadioButton) view.findViewById(R.id.radio_button_marathi);
    hindiButton = (RadioButton) view.findViewById(R.id.radio_button_hindi);
  }

  private void setupLanguageSelection() {

    // Network callbacks call this too, and once the fragment is detached, getString and the views
    // can no longer be used.
    if (!isAdded()) {
      return;
    }

    hideView(emptyLayout);
    progressLayout.setVisibility(View.GONE);

    // Not verified: the empty state's message text is restyled into a button that shows login_now
    // in upper case and opens login through signUpClickListener.
    if (!UserStore.isOtpVerified(preferences)) {
      showEmptyState(emptyLayout, getString(R.string.pls_login_to_set_language),
          getString(R.string.login_now), R.drawable.ic_login, null);
      TextView errorText =
          (TextView) emptyLayout.findViewById(R.id.text_view_error_message);
      errorText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"));
      errorText.setText(getString(R.string.login_now).toUpperCase());
      errorText.setTextColor(getResources().getColor(R.color.green));
      errorText.setTextSize(16);
      errorText.setBackgroundResource(R.drawable.card_view_bg_dark);

      int vPadding = AppUtils.dpToPx(12, getContext());
      int hPadding = AppUtils.dpToPx(40, getContext());
      errorText.setPadding(hPadding, vPadding, hPadding, vPadding);
      errorText.setOnClickListener(signUpClickListener);
      return;
    }

    try {
      // Both values are read from the shared preferences. From here on, any exception is only
      // printed and the screen stays as it is.
      userPreference = UserStore.getUserPreference(preferences);
      ArrayList<Language> languages = UserStore.getLanguages(preferences);

      if (languages != null && languages.size() > 0) {
        // Each language is matched to a button by comparing its name with localized strings,
        // ignoring case, and Hindi also matches compare_lang_hindi. A language that matches none
        // of them is ignored. The matched button gets the language id as its tag, and it is
        // checked when that id equals the stored preference, which also sets languageId.
        for (Language language : languages) {
          if (language.getLanguageName()
              .toLowerCase()
              .equals(getString(R.string.lang_english).toLowerCase())) {
            englishButton.setTag(language.getLanguageId());
            if (userPreference != null && userPreference.getLanguageId() != null && language.getLanguageId()
                .equals(userPreference.getLanguageId())) {
              englishButton.setChecked(true);
              languageId = language.getLanguageId();
            }
          } else if (language.getLanguageName()
              .toLowerCase()
              .equals(getString(R.string.lang_marathi).toLowerCase())) {
            marathiButton.setTag(language.getLanguageId());
            if (userPreference != null && userPreference.getLanguageId() != null && language.getLanguageId()
                .equals(userPreference.getLanguageId())) {
              marathiButton.setChecked(true);
              languageId = language.getLanguageId();
            }
          } else if (language.getLanguageName()
              .toLowerCase()
              .equalsIgnoreCase(getString(R.string.compare_lang_hindi)) || language.getLanguageName()
              .toLowerCase()
              .equals(getString(R.string.lang_hindi).toLowerCase())) {
            hindiButton.setTag(language.getLanguageId());
            if (userPreference != null && userPreference.getLanguageId() != null && language.getLanguageId()
                .equals(userPreference.getLanguageId())) {
              hindiButton.setChecked(true);
              languageId = language.getLanguageId();
            }
          }
        }
        // A button whose language the server does not list has no tag to save, so it is not offered.
        englishButton.setVisibility(englishButton.getTag() == null ? View.GONE : View.VISIBLE);
        marathiButton.setVisibility(marathiButton.getTag() == null ? View.GONE : View.VISIBLE);
        hindiButton.setVisibility(hindiButton.getTag() == null ? View.GONE : View.VISIBLE);

        // On the first pass, the checks above run before any listener exists, so restoring the
        // stored choice does not send it back to the server.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
          @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
              case R.id.radio_button_english:
                // The tag holds the language id set above. Only a tagged button is visible, so
                // only a tagged button can be checked here.
                languageId = Integer.parseInt(englishButton.getTag().toString());
                break;
              case R.id.radio_button_marathi:
                languageId = Integer.parseInt(marathiButton.getTag().toString());
                break;
              case R.id.radio_button_hindi:
                languageId = Integer.parseInt(hindiButton.getTag().toString());
                break;
            }

            // When offline, the radio button stays checked but nothing is sent, so the stored
            // preference keeps its old id.
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
              DialogUtils.showAlertDialog(activity,
                  activity.getString(R.string.no_internet),
                  activity.getString(R.string.please_connect_to_internet),
                  activity.getString(R.string.label_ok), null, null, null, true);
              return;
            }

            savePreference(languageId, userPreference);
          }
        });
      } else {
        // Languages are not cached yet: load them and rebuild the selection afterwards
        progressLayout.setVisibility(View.VISIBLE);
        // City id from the shared preferences, or 0 when none was stored.
        int cityId = preferences.getInt("com.fenritec.user.data.user.city_id", 0);
        fetchLanguages(cityId);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void savePreference(int languageId, UserPreference preference) {
    // Nothing is sent while no language is chosen (0) or no preference is cached, because the
    // request body and path need the preference's ids.
    if (languageId > 0 && preference != null) {
      sentLanguageId = languageId;
      // Both callback branches call hideProgress, so the progress always ends once the fragment is
      // still added.
      showProgress();
      JsonObject body = new JsonObject();
      body.addProperty("userId", preference.getUserId());
      body.addProperty("marketingOptIn", preference.getMarketingOptIn());
      body.addProperty("languageId", languageId);
      ApiFactory.createDefaultService()
          .updateUserPreference(preference.getPreferenceId(), body, preferenceCallback);
    }
  }

  /**
   * Applies sentLanguageId, the choice last sent, not a later choice that was never sent.
   */
  Callback<BaseVo> preferenceCallback = new Callback<BaseVo>() {
    @Override public void success(BaseVo baseVo, Response response) {
      if (!isAdded()) {
        return;
      }
      hideProgress();
      // A reply with success false keeps the screen open and shows the server's error text in a
      // dialog.
      if (!baseVo.getSuccess()) {
        DialogUtils.showAlertDialog(activity, null,
            ErrorResponse.getErrorMessage(baseVo.getError(), activity),
            activity.getString(R.string.label_ok), null, null, null, true);
        return;
      }

      // RESULT_OK with an empty extras Bundle tells the calling activity that the language
      // changed.
      Intent output = new Intent();
      Bundle arguments = new Bundle();
      output.putExtras(arguments);
      getActivity().setResult(Activity.RESULT_OK, output);

      // The cached list supplies the language name for analytics. If no entry has the sent id, the
      // tracker is left unchanged.
      ArrayList<Language> languages = UserStore.getLanguages(preferences);
      for (Language language : languages) {
        if (language.getLanguageId().equals(sentLanguageId)) {
          FenritecApplication.getInstance()
              .getAnalyticsTracker()
              .setLanguage(language.getLanguageId(), language.getLanguageName());
          break;
        }
      }

      if (userPreference != null) {
        // The stored preference now carries the sent id, so the next time the screen opens, the
        // new button is checked.
        userPreference.setLanguageId(sentLanguageId);
        UserStore.saveUserPreference(preferences, userPreference);
        DialogUtils.showToast(getContext(),
            getString(R.string.language_updated_success));

        getActivity().onBackPressed();
      }
    }

    @Override public void failure(RetrofitError error) {
      if (!isAdded()) {
        return;
      }
      hideProgress();
      ErrorHelper.handleError(getContext(), error);
    }
  };

  private void fetchLanguages(final Integer cityId) {

    ApiFactory.createDefaultService().getLanguages(cityId, (Callback) new Callback<BaseVo>() {
      @Override public void success(BaseVo baseVo, Response response) {
        if (!isAdded()) {
          return;
        }
        if (!baseVo.getSuccess()) {
          progressLayout.setVisibility(View.GONE);
          return;
        }
        // The status is cast to a list of Language and saved, so later passes find it in the
        // cache.
        ArrayList<Language> languages = (ArrayList<Language>) baseVo.getStatus();
        UserStore.saveLanguages(preferences, languages);

        // The rebuild happens only while the progress shows, which is the case when
        // setupLanguageSelection started this fetch. After login the fetch runs with the progress
        // hidden, so it only fills the cache, and fetchUserPreference triggers the rebuild.
        if (progressLayout.getVisibility() == View.VISIBLE) {
          setupLanguageSelection();
        }
      }

      @Override public void failure(RetrofitError error) {
        // A failure only hides the progress; no message is shown and the buttons stay unset.
        progressLayout.setVisibility(View.GONE);
      }
    });
  }

  private void fetchUserPreference(final Integer userId) {
    ApiFactory.createDefaultService()
        .getUserPreference(userId, new Callback<BaseVo<UserPreference>>() {
          @Override public void success(BaseVo<UserPreference> baseVo, Response response) {
            // A null or unsuccessful reply leaves the stored preference unchanged and does not
            // rebuild the screen.
            if (baseVo == null || !baseVo.getSuccess()) {
              return;
            }

            UserStore.saveUserPreference(preferences, baseVo.getStatus());
            setupLanguageSelection();
          }

          @Override public void failure(RetrofitError error) {
            Logger.logDebug("Failed to fetch languages");
          }
        });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 111 is the request code used by both login launches. The fetches run only if the user came
    // back verified, and a missing city or user id is sent as 0.
    if (requestCode == 111) {
      if (UserStore.isOtpVerified(preferences)) {
        int cityId = preferences.getInt("com.fenritec.user.data.user.city_id", 0);
        fetchLanguages(cityId);
        int userId = preferences.getInt("com.fenritec.user.data.user.user_id", 0);
        fetchUserPreference(userId);
      }
    }
  }

  /**
   * Opened from the login button in the empty state. Unlike the launch in onViewCreated, it sets
   * no show_skip extra, and it reuses code 111 so that onActivityResult handles its result.
   */
  View.OnClickListener signUpClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      Intent intent = new Intent(getActivity(), LoginActivityV2.class);
      intent.putExtra("show_sign_up_page", true);
      startActivityForResult(intent, 111);
    }
  };
}
