/*
 * Declares what a screen must offer: its context, a message display, a progress indicator,
 * finishing and refreshing.
 */
package com.fenritec.user.view;

import android.content.Context;

public interface UserScreenView {
    Context getContext();

    void showMessage(String data);

    void setProgressVisible(boolean visible);

    void finishScreen();

    void refreshScreen();
}
