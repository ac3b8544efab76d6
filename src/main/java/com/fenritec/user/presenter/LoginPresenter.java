/*
 * Connects a login screen to UserRepository for mobile sign-in, signup, OTP and PIN flows. Each
 * public action shows progress and passes the request to the repository with the presenter itself
 * as the callback; the matching UserCallback method later hides progress and routes success or
 * error to the view. Every callback first checks that a view is still attached, so after
 * detachView results are dropped. On success the three login callbacks store the session, mark the
 * OTP as verified or skip that step for PIN login, record analytics, sync Freshchat if it is
 * initialised and then call onLoggedIn.
 */
package com.fenritec.user.presenter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.auth.UserRepository;
import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.view.LoginView;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;

import java.util.regex.Pattern;

public class LoginPresenter implements UserRepository.UserCallback {

    /**
     * Nulled by detachView; every callback tests it before touching the screen.
     */
    private LoginView view;
    /**
     * Each presenter builds its own repository, which reports back into this object.
     */
    private UserRepository model;

    public LoginPresenter(LoginView view) {
        this.view = view;
        this.model = new UserRepository();
    }

    public void requestOtp(String mobile) {
        if (view != null) view.showProgress(false);
        model.loginWithMobile(mobile, this);
    }

    @Override
    public void onLoginSuccess(BaseVo<Login> response) {
        if (view != null) {
            view.hideProgress();
            if (response.getSuccess()) {
                // Passes to the view whether the account already has a PIN, read from the login
                // status.
                view.onLoginSuccess(response.getStatus().isPinSet());
            } else if (response.getError().getCode() == 341) {
                // A server error code of 341 is routed to onUserNotFound, as a 404 is in onError;
                // any other error becomes a message.
                view.onUserNotFound();
            } else {
                view.showError(ErrorResponse.getErrorMessage(response.getError(), view.getContext()));
            }
        }
    }

    public void createUser(String mobile, String name) {
        if (view != null) view.showProgress(false);
        model.createUser(mobile, name, this);
    }

    @Override
    public void onUserCreated(BaseVo baseVo) {
        if (view != null) {
            view.hideProgress();
            // A null reply only hides progress, with no message or navigation.
            if (baseVo != null) {
                if (baseVo.getSuccess()) {
                    view.onUserCreated();
                    // Analytics go through the application singleton, so onCreate must have built
                    // the tracker before this runs.
                    FenritecApplication.getInstance().getAnalyticsTracker().trackSignedUp();
                } else
                    view.showError(ErrorResponse.getErrorMessage(baseVo.getError(), view.getContext()));
            }
        }
    }

    public void registerUser(String mobile, String otp) {
        if (view != null) view.showProgress(false);
        model.verifyUser(mobile, otp, this);
    }

    @Override
    public void onUserVerified(BaseVo<Login> response) {
        if (view != null) {
            view.hideProgress();
            if (response.getSuccess()) {
                // The session is saved before onLoggedIn is called, so it is already stored when
                // the view moves on.
                model.storeLoginSession(response.getStatus(), new PreferenceHelper(view.getContext()));
                // Marks the OTP as verified under a preference key that onLoginVerified and
                // onPinRequested also write.
                new PreferenceHelper(view.getContext()).putString("com.fenritec.user.data.user.verified_otp", "VERIFIED");
                FenritecApplication.getInstance().getAnalyticsTracker().pushUserProfile(response.getStatus().getUser());
                FenritecApplication.getInstance().getAnalyticsTracker().onUserUpdated(response.getStatus().getUser());
                FenritecApplication.getInstance().getAnalyticsTracker().trackLoggedIn(response.getStatus().getUser().getUserMobile(), response.getStatus().getUser().getUserEmail());
                FreshchatHelper freshchatHelper = new FreshchatHelper(view.getContext());
                // syncUser runs only when Freshchat was set up earlier; otherwise the step is
                // skipped.
                if (freshchatHelper.isInitialized())
                    freshchatHelper.syncUser();

                view.onLoggedIn();
            } else
                view.showError(ErrorResponse.getErrorMessage(response.getError(), view.getContext()));
        }
    }

    public void verifyOtp(String mobile, String otp) {
        if (view != null) view.showProgress(false);
        model.verifyUserLogin(mobile, otp, this);
    }

    @Override
    public void onLoginVerified(BaseVo<Login> response) {
        if (view != null) {
            view.hideProgress();
            // Same sequence as onUserVerified, reached through verifyOtp and the login verify
            // route instead of signup verification.
            if (response.getSuccess()) {
                model.storeLoginSession(response.getStatus(), new PreferenceHelper(view.getContext()));
                new PreferenceHelper(view.getContext()).putString("com.fenritec.user.data.user.verified_otp", "VERIFIED");
                FenritecApplication.getInstance().getAnalyticsTracker().pushUserProfile(response.getStatus().getUser());
                FenritecApplication.getInstance().getAnalyticsTracker().onUserUpdated(response.getStatus().getUser());
                FenritecApplication.getInstance().getAnalyticsTracker().trackLoggedIn(response.getStatus().getUser().getUserMobile(), response.getStatus().getUser().getUserEmail());
                FreshchatHelper freshchatHelper = new FreshchatHelper(view.getContext());
                if (freshchatHelper.isInitialized())
                    freshchatHelper.syncUser();

                view.onLoggedIn();
            } else
                view.showError(ErrorResponse.getErrorMessage(response.getError(), view.getContext()));
        }
    }

    public void loginWithPin(String mobile, String pin) {
        if (view != null) view.showProgress(false);
        model.loginWithPin(mobile, pin, this);
    }

    @Override
    public void onPinLogin(BaseVo<Login> response) {
        if (view != null) {
            view.hideProgress();
            if (response.getSuccess()) {
                PreferenceHelper preferenceHelper = new PreferenceHelper(view.getContext());
                model.storeLoginSession(response.getStatus(), preferenceHelper);

                // The device-account lookup runs only when the user record from the server has no
                // email.
                if (TextUtils.isEmpty(response.getStatus().getUser().getUserEmail())) {
                    // Pull email and set for this user
                    try {
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        // Without the GET_ACCOUNTS permission the lookup is skipped and the email
                        // stays empty.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.GET_ACCOUNTS) ==
                                PackageManager.PERMISSION_GRANTED) {
                            Account[] accounts = AccountManager.get(view.getContext()).getAccounts();
                            String email = null;
                            for (Account account : accounts) {
                                // The first account name matching the email pattern wins and the
                                // loop stops; a name without an at sign is skipped, and if none
                                // match the email is set to null.
                                if (emailPattern.matcher(account.name).matches()) {
                                    email = account.name;
                                    break;
                                }
                            }
                            response.getStatus().getUser().setUserEmail(email);
                        }
                    } catch (Exception e) {
                        // Any failure in the lookup is printed and the login continues without a
                        // device email.
                        e.printStackTrace();
                    }
                }
                // Analytics receive the user with any email found on the device, set on the
                // response object after the session was stored.
                FenritecApplication.getInstance().getAnalyticsTracker().pushUserProfile(response.getStatus().getUser());
                FenritecApplication.getInstance().getAnalyticsTracker().onUserUpdated(response.getStatus().getUser());
                FenritecApplication.getInstance().getAnalyticsTracker().trackLoggedIn(response.getStatus().getUser().getUserMobile(), response.getStatus().getUser().getUserEmail());
                FreshchatHelper freshchatHelper = new FreshchatHelper(view.getContext());
                if (freshchatHelper.isInitialized())
                    freshchatHelper.syncUser();

                view.onLoggedIn();
            } else
                view.showError(ErrorResponse.getErrorMessage(response.getError(), view.getContext()));
        }
    }

    public void requestPin(String mobile, String pin, boolean textOtp) {
        if (view != null) view.showProgress(false);
        model.requestPin(mobile, pin, this, textOtp);
    }

    @Override
    public void onPinRequested(BaseVo baseVo, boolean textOtp) {
        if (view != null) {
            view.hideProgress();
            if (baseVo != null) {
                if (baseVo.getSuccess()) {
                    // With textOtp true, success only reports onPinSent; with it false the
                    // verified flag is set and the view logs in, with no session stored by this
                    // method.
                    if (textOtp)
                        view.onPinSent();
                    else {
                        new PreferenceHelper(view.getContext()).putString("com.fenritec.user.data.user.verified_otp", "VERIFIED");
                        view.onLoggedIn();
                    }
                } else {
                    // Only the non-text path clears the verified flag on failure, so a failed text
                    // request leaves the flag as it was.
                    if (!textOtp)
                        new PreferenceHelper(view.getContext()).putString("com.fenritec.user.data.user.verified_otp", null);
                    view.showError(ErrorResponse.getErrorMessage(baseVo.getError(), view.getContext()));
                }
            }
        }
    }

    public void requestPinReset(String mobile) {
        if (view != null) view.showProgress(false);
        model.retrievePin(mobile, this);
    }

    @Override
    public void onPinRetrieved(BaseVo baseVo) {
        if (view != null) {
            view.hideProgress();
            if (baseVo != null) {
                if (baseVo.getSuccess())
                    view.onPinRetrieved();
                else
                    view.showError(ErrorResponse.getErrorMessage(baseVo.getError(), view.getContext()));
            }
        }
    }

    /**
     * Repository calls already in flight still finish, but their callbacks find no view and do
     * nothing.
     */
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onInvalidInput() {
        if (view != null) {
            view.hideProgress();
            view.showInvalidInput();
        }
    }

    @Override
    public void onMissingName() {
        if (view != null) {
            view.hideProgress();
            view.showMissingName();
        }
    }

    @Override
    public void onError(String error, int code) {
        if (view != null) {
            view.hideProgress();
            // A 404 from the repository is shown as an unknown user rather than as an error
            // message.
            if (code == 404)
                view.onUserNotFound();
            else
                view.showError(error);
        }
    }

    @Override
    public void onNoInternet() {
        if (view != null) {
            view.hideProgress();
            view.showNoInternet();
        }
    }
}
