/*
 * Collects a one-time code from the user and sends it to one of four verification requests. The
 * choice depends on which injected object is set: a user profile update, a group member add or
 * update, or otherwise a plain login keyed by the static mobile. The host must call setUser or
 * setProfileMember before verify is pressed, and user wins when both are set. A 60-second
 * countdown, restarted on every resume and resend tap, keeps the resend button disabled until it
 * finishes. Success callbacks return early once the fragment is detached, hide the progress dialog
 * shown before the call, then finish the activity, store profile data, or show the server's error
 * in an alert.
 */
package com.fenritec.user.view.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.User;

import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Verify OTP {@link Fragment} implementation class
 */
public class VerifyOtpFragment extends BaseFragment {
  /**
   * Static, so it is shared by every instance; it is read only when neither user nor profileMember
   * is set, by the login request and as the last fallback for resend.
   */
  public static String mobile;
  public static String profileMemberVerifyTag = "profile_member_verify";
  public MaterialEditText otpInput;
  private Button verifyButton;
  private Button resendButton;
  private TextView timerText;
  private TextView sitBackText;
  private TextView enterOtpText;
  private TextView ifNotGetSmsText;
  /**
   * These two fields select the flow in submitVerification and the number used by resendOtp; both
   * stay null unless the host calls the setters.
   */
  private User user;
  private ProfileMember profileMember;
  /**
   * Counts down 60 seconds in one-second ticks. onResume and the resend button start it, once the
   * views it writes to are bound.
   */
  CountDownTimer resendTimer = new CountDownTimer(60 * 1000, 1000) {
    @Override
    public void onTick(long millisUntilFinished) {
      // Splits the remaining milliseconds into hours, minutes and seconds, each padded to two
      // digits. For example, 45000 ms left gives 0 h, 0 m, 45 s and shows "00 : 00 : 45", and
      // 5000 ms shows "00 : 00 : 05".
      int seconds = (int) (millisUntilFinished / 1000) % 60;
      int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
      int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
      String h = String.valueOf(hours);
      String m = String.valueOf(minutes);
      String s = String.valueOf(seconds);
      if (hours < 10 || hours == 0) h = "0" + hours;
      if (minutes < 10 || minutes == 0) m = "0" + minutes;
      if (seconds < 10 || seconds == 0) s = "0" + seconds;
      timerText.setText(h + " : " + m + " : " + s);
    }

    @Override
    public void onFinish() {
      resendButton.setEnabled(true);
      timerText.setText("00 : 00 : 00");
    }
  };
  /**
   * Shared by both group member requests, so adding and updating a member end the same way: on
   * success the host activity is finished with RESULT_OK and an empty extras bundle.
   */
  Callback<BaseVo<ProfileMember>> verifyGroupMemberCallback = new Callback<BaseVo<ProfileMember>>() {
    @Override
    public void success(BaseVo<ProfileMember> vo, Response response) {
      // getActivity() and the dialogs need an attached fragment, so a response that arrives after
      // detach is dropped, including the progress dialog hide.
      if (!isAdded()) return;
      DialogUtils.hideProgressDialog();
      if (vo.getSuccess()) {
        Intent data = new Intent();
        Bundle args = new Bundle();
        data.putExtras(args);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
      } else {
        DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(vo.getError(), context),
            context.getString(R.string.label_ok), null, null, null, true);
      }
    }
    @Override
    public void failure(RetrofitError error) {
      if (!isAdded()) return;
      DialogUtils.hideProgressDialog();
      ErrorHelper.handleError(getActivity(), error);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.fragment_verify_otp, container, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    // Starts disabled; only the text watcher below enables it, once the field holds a non-blank
    // code.
    verifyButton.setEnabled(false);
    verifyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitVerification();
      }
    });
    // Locks the button and restarts the 60-second wait before sending, so repeated taps cannot
    // fire several requests; onFinish unlocks it.
    resendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resendButton.setEnabled(false);
        resendTimer.start();
        resendOtp();
      }
    });
    otpInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Trimming means input of only spaces keeps verify disabled, matching the trimmed value
        // every request sends.
        if (otpInput.getText().toString().trim().length() > 0) {
          verifyButton.setEnabled(true);
        } else {
          verifyButton.setEnabled(false);
        }
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    // In the member flow the prompt text is swapped and the enter-code label is hidden; this
    // depends on setProfileMember having been called before the view is created.
    if (profileMember != null) {
      sitBackText.setText(getString(R.string.pls_enter_numeric_code));
      enterOtpText.setVisibility(View.GONE);
    }
  }

  /**
   * Precedence is user, then profileMember, then login. For a member, isUpdateMember picks the
   * update request over the add request.
   */
  private void submitVerification() {
    if (user != null) {
      submitProfileUpdate();
    } else if (profileMember != null) {
      if (profileMember.isUpdateMember) {
        verifyUpdateGroupMember(profileMember);
      } else {
        verifyGroupMember(profileMember);
      }
    } else {
      submitLoginVerification();
    }
  }

  private void bindViews(View rootView) {
    otpInput = (MaterialEditText) rootView.findViewById(R.id.edit_text_otp);
    verifyButton = (Button) rootView.findViewById(R.id.button_verify);
    resendButton = (Button) rootView.findViewById(R.id.button_resend_otp);
    timerText = (TextView) rootView.findViewById(R.id.text_view_timer);
    sitBackText = (TextView) rootView.findViewById(R.id.text_view_sit_back);
    enterOtpText = (TextView) rootView.findViewById(R.id.text_view_enter_otp);
    ifNotGetSmsText = (TextView) rootView.findViewById(R.id.text_view_if_you_do_not_get_sms);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume restarts the countdown from the full 60 s, because CountDownTimer.start()
    // resets it, so returning to the screen locks resend again.
    resendButton.setEnabled(false);
    resendTimer.start();
    FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(getActivity(), "Verify OTP Screen", getActivity().getClass().getSimpleName());
  }

  @Override
  public void onPause() {
    super.onPause();
    // onResume starts the wait again.
    resendTimer.cancel();
    if (!isAdded()) return;
  }

  /**
   * Asks for a new code by SMS for the number being verified: the user's new mobile, the member's,
   * or the static mobile of a plain login.
   */
  private void resendOtp() {
    DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
    JsonObject body = new JsonObject();
    // Uses the same precedence as submitVerification: the user's mobile, then the member's, then
    // the static mobile.
    body.addProperty("mobile", user != null ? user.getUserMobile() : profileMember != null ? profileMember.getMobile() : mobile);
    body.addProperty("isSmsOtp", 1);
    ApiFactory.createDefaultService()
        .generateOtp(body, new Callback<BaseVo>() {
          @Override
          public void success(BaseVo vo, Response response) {
            if (!isAdded()) return;
            DialogUtils.hideProgressDialog();
            // A successful resend shows nothing; only a refused request raises an alert.
            if (!vo.getSuccess()) {
              DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(vo.getError(), context),
                  context.getString(R.string.label_ok), null, null, null, true);
            }
          }
          @Override
          public void failure(RetrofitError error) {
            if (!isAdded()) return;
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(getActivity(), error);
          }
        });
  }

  /**
   * Sends the static mobile with the trimmed code as the password field; on success it stores the
   * returned user in preferences and analytics but does not close the activity.
   */
  private void submitLoginVerification() {
    AppUtils.hideKeyboard(getActivity(), otpInput);
    DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
    JsonObject body = new JsonObject();
    body.addProperty("mobile", mobile);
    body.addProperty("password", otpInput.getText().toString().trim());
    ApiFactory.createDefaultService()
        .verifyUserLogin(body, new Callback<BaseVo<Login>>() {
          @Override
          public void success(BaseVo<Login> vo, Response response) {
            if (!isAdded()) return;
            DialogUtils.hideProgressDialog();
            if (vo.getSuccess()) {
              User user = vo.getStatus().getUser();
              // The code is saved even when the response carries no user.
              prefs.put("com.fenritec.user.data.user.verified_otp", otpInput.getText().toString().trim());
              if (user != null) {
                prefs.put("com.fenritec.user.data.user.user_id", user.getUserId().intValue());
                prefs.put("com.fenritec.user.data.user.username", user.getUserName());
                prefs.put("com.fenritec.user.data.user.mobile", user.getUserMobile());
                // A server email is stored and marks the forced email update as done. Otherwise,
                // only with GET_ACCOUNTS granted, the first device account whose name matches the
                // email pattern is set on the user, or null if none match. That value reaches
                // analytics below but is not written to preferences. Any exception is printed and
                // ignored so the login handling continues.
                if (!TextUtils.isEmpty(user.getUserEmail())) {
                  prefs.put("com.fenritec.user.data.user.email", user.getUserEmail());
                  prefs.put("com.fenritec.user.data.force_update_email", "DONE");
                } else {
                  try {
                    String email = null;
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                      Account[] accounts = AccountManager.get(getContext()).getAccounts();
                      for (Account account : accounts) {
                        if (emailPattern.matcher(account.name).matches()) {
                          email = account.name;
                          break;
                        }
                      }
                      user.setUserEmail(email);
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                // City id is stored only when the server returns one, leaving any earlier value in
                // place otherwise.
                if (user.getUserCityId() != null) {
                  prefs.put("com.fenritec.user.data.user.city_id", user.getUserCityId().intValue());
                }
                FenritecApplication.getInstance().getAnalyticsTracker().updateContact(user.getUserMobile(), user.getUserEmail());
                FenritecApplication.getInstance().getAnalyticsTracker().saveUser(user);
                FenritecApplication.getInstance().getAnalyticsTracker().saveUserSession(user);
              }

            } else {
              // For error code 342 the field is cleared, which also disables verify through the
              // text watcher, before the alert appears.
              if (vo.getError().getCode() == 342) {
                otpInput.setText("");
              }
              DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(vo.getError(), context),
                  context.getString(R.string.label_ok), null, null, null, true);
            }
          }
          @Override
          public void failure(RetrofitError error) {
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(getActivity(), error);
          }
        });
  }

  /**
   * Selects the profile update flow, which takes precedence over any member set with
   * setProfileMember.
   */
  public void setUser(User user) {
    this.user = user;
  }

  /**
   * Sends the pending profile fields plus the code. On success it mirrors name, mobile and a
   * non-empty email into preferences, but not the city id, then finishes the host with RESULT_OK.
   */
  private void submitProfileUpdate() {
    AppUtils.hideKeyboard(getActivity(), otpInput);
    DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
    JsonObject body = new JsonObject();
    body.addProperty("userName", user.getUserName());
    body.addProperty("userMobile", user.getUserMobile());
    body.addProperty("userCityId", user.getUserCityId());
    body.addProperty("userEmail", user.getUserEmail());
    body.addProperty("userId", user.getUserId());
    body.addProperty("password", otpInput.getText().toString().trim());
    ApiFactory.createDefaultService()
        .updateUserProfileVerify(body, new Callback<BaseVo>() {
          @Override
          public void success(BaseVo vo, Response response) {
            if (!isAdded()) return;
            DialogUtils.hideProgressDialog();
            if (vo.getSuccess()) {
              prefs.put("com.fenritec.user.data.user.username", user.getUserName());
              prefs.put("com.fenritec.user.data.user.mobile", user.getUserMobile());
              if (!TextUtils.isEmpty(user.getUserEmail())) {
                prefs.put("com.fenritec.user.data.user.email", user.getUserEmail());
              }
              FenritecApplication.getInstance().getAnalyticsTracker().saveUser(user);
              FenritecApplication.getInstance().getAnalyticsTracker().saveUserSession(user);
              Intent data = new Intent();
              Bundle args = new Bundle();
              data.putExtras(args);
              getActivity().setResult(Activity.RESULT_OK, data);
              getActivity().finish();
            } else {
              DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(vo.getError(), context),
                  context.getString(R.string.label_ok), null, null, null, true);
            }
          }
          @Override
          public void failure(RetrofitError error) {
            if (!isAdded()) return;
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(getActivity(), error);
          }
        });
  }

  /**
   * Selects the group member flow unless a user is also set; isUpdateMember on this object then
   * chooses add or update.
   */
  public void setProfileMember(ProfileMember profileMember) {
    this.profileMember = profileMember;
  }

  /**
   * Sends name, mobile, user id and code; the response goes to verifyGroupMemberCallback.
   */
  private void verifyGroupMember(ProfileMember profileMember) {
    if (profileMember == null) return;
    AppUtils.hideKeyboard(getActivity(), otpInput);
    DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
    JsonObject body = new JsonObject();
    body.addProperty("name", profileMember.getName());
    body.addProperty("mobile", profileMember.getMobile());
    body.addProperty("userId", profileMember.getUserId());
    body.addProperty("password", otpInput.getText().toString().trim());
    ApiFactory.createDefaultService()
        .verifyGroupMember(body, verifyGroupMemberCallback);
  }


  /**
   * Same body as verifyGroupMember plus status "1". The group id comes from the field, which is
   * the same object as the parameter when called from submitVerification.
   */
  private void verifyUpdateGroupMember(ProfileMember profileMember) {
    if (profileMember == null) return;
    AppUtils.hideKeyboard(getActivity(), otpInput);
    DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
    JsonObject body = new JsonObject();
    body.addProperty("name", profileMember.getName());
    body.addProperty("mobile", profileMember.getMobile());
    body.addProperty("userId", profileMember.getUserId());
    body.addProperty("password", otpInput.getText().toString().trim());
    body.addProperty("status", "1");

    ApiFactory.createDefaultService()
        .verifyUpdateGroupMember(this.profileMember.getGroupId(), body, verifyGroupMemberCallback);

  }
}
