package com.fenritec.user.view;

import android.content.Context;

/**
 * What LoginPresenter drives on a login, sign-up or PIN screen.
 */
public interface LoginView {
    Context getContext();

    void showProgress(boolean showKeyboard);

    void hideProgress();

    void showError(String message);

    void showNoInternet();

    void showInvalidInput();

    void showMissingName();

    void onLoginSuccess(boolean isPinSet);

    void onUserNotFound();

    void onUserCreated();

    void onLoggedIn();

    void onPinSent();

    void onPinRetrieved();
}
