/*
 * Runs the presenter's sign-up and OTP login path against the test server and checks what it tells
 * the screen and what it stores. Screen records each view callback as a text event; last waits
 * until an event exists and removes the oldest one, so each assertion consumes exactly one event
 * in order. The server's lastCode gives the OTP it issued for the number.
 */
package com.fenritec.user.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenritec.user.AppTest;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.LoginView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class LoginPresenterTest extends AppTest {

    /** Records what the presenter tells its screen. */
    static class Screen implements LoginView {
        final List<String> events = new ArrayList<>();

        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void hideProgress() { }
        public void showError(String message) { events.add("error: " + message); }
        public void onUserNotFound() { events.add("not found"); }
        public void onUserCreated() { events.add("created"); }
        public void onLoginSuccess(boolean isPinSet) { events.add("login, pin " + isPinSet); }
        public void onLoggedIn() { events.add("logged in"); }
    }

    /**
     * Returns the earliest queued event despite its name; an event left unconsumed would shift
     * every later assertion.
     */
    private String last(Screen screen) {
        waitFor(() -> !screen.events.isEmpty());
        return screen.events.remove(0);
    }

    @Test
    public void signUpThenLogInWithAnOtpAgainstTheServer() {
        Screen screen = new Screen();
        LoginPresenter presenter = new LoginPresenter(screen);
        String mobile = "9123456780";

        presenter.requestOtp(mobile);
        // A number the server doesn't know comes back as not found, which is why createUser
        // follows.
        assertEquals("not found", last(screen));

        presenter.createUser(mobile, "Meera");
        assertEquals("created", last(screen));
        String otp = server.lastCode(mobile);
        assertNotNull(otp);

        // Picks a code that always differs from the real OTP, so the wrong-OTP error is certain.
        presenter.registerUser(mobile, otp.equals("0000") ? "1111" : "0000");
        assertEquals("error: The OTP you entered is not correct", last(screen));
        presenter.registerUser(mobile, otp);
        assertEquals("logged in", last(screen));
        assertTrue(UserStore.isOtpVerified(prefs()));
        assertEquals("Meera", UserStore.getUser(prefs()).getUserName());

        // Asking again for the now-registered number reports a login with no PIN set.
        presenter.requestOtp(mobile);
        assertEquals("login, pin false", last(screen));
    }
}
