package com.fenritec.user.view;

import android.content.Context;

/**
 * What LoginPresenter drives on a login, sign-up or PIN screen. The screens name their steps in
 * their own words, so each presenter callback goes on by default to the screen method that means
 * the same thing; those screen methods do nothing unless a screen overrides them.
 */
public interface LoginView {
    Context getContext();

    default void showProgress(boolean showKeyboard) { showLoading(showKeyboard); }

    void hideProgress();

    default void showError(String message) { showMessage(message); }

    default void showNoInternet() { showNoInternetDialog(); }

    default void showInvalidInput() { showMobileError(); showMobileRequired(); }

    default void showMissingName() { showUserNameError(); }

    default void onLoginSuccess(boolean isPinSet) { onVerifyResult(isPinSet); }

    default void onUserNotFound() { openSignUp(); }

    default void onUserCreated() { openOtpScreen(); }

    default void onLoggedIn() { navigateToMain(); navigateAfterVerify(); }

    /** A new PIN was accepted in the reset flow (requestPin with isResetPin). */
    default void onPinSent() { onPinResetSuccess(); }

    /** Forgot PIN: the server sends the PIN by SMS. */
    default void onPinRetrieved() { showPinSmsSent(); }

    // The screens' own names.
    default void showLoading(boolean active) {}

    default void showMessage(String message) {}

    default void showNoInternetDialog() {}

    default void showMobileError() {}

    default void showMobileRequired() {}

    default void showUserNameError() {}

    default void onVerifyResult(boolean isPinSet) {}

    default void navigateAfterCheck(boolean userExist) {}

    default void openSignUp() {}

    default void openOtpScreen() {}

    default void navigateToMain() {}

    default void navigateAfterVerify() {}

    default void goToMain() {}

    default void onPinResetSuccess() {}

    default void showPinSmsSent() {}

    default void setInputEnabled(boolean enabled) {}

    default void onLoginFailed() {}

    default void onResendOtp() {}

    default void onOtpExpired() {}

    default void onPinRequired() {}

    default void onResendSms() {}

    default void onOtpResent() {}

    default void onSetupDone() {}

    default void onAttemptsExceeded() {}

    default void onSessionExpired() {}

    default void onPinMismatch() {}

    default void onPinCleared() {}
}
