/*
 * Drives the app's login screens end to end against the test server: a mobile number goes in on
 * the login screen, and the server's answer opens the OTP, sign-up or PIN screen. Clicks go
 * through `click`, which waits out the progress dialog, so each assertion sees the server's
 * answer. Results are checked in four places: the dialog or toast shown last, the screen requested
 * next, the server's log and codes, and the user saved in the preferences. Screens that return a
 * result are chained by hand with `returnTo`, child first and then parent, in the order Android
 * delivers results.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.LoginPromptDialogFragment;
import com.fenritec.user.view.fragment.ProfileEditFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginFlowTest extends AppTest {

    /**
     * Sets the text directly, so text-change listeners on the field fire as if the user had typed
     * it.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Every click waits for any server call it starts, so the next line never sees a half-finished
     * request.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        answered();
    }

    /** Runs the looper until the app's "please wait" is gone, the server having answered. */
    private void answered() {
        // True when no progress dialog is the latest one, including when there is no dialog at
        // all, or when it has been dismissed; settling afterwards runs any work queued by the
        // answer.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        settle();
    }

    /** The message of the alert the app showed last. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, so a test can check that an alert is
        // absent.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen the app asked for last, not started: the main screen is slow to start here. */
    private static String nextScreen() {
        // The Robolectric call removes the intent it returns, so each started screen is reported
        // once; a second call returns the next queued start, or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private int sent(String how, String mobile) {
        int n = 0;
        // The trailing colon keeps a number from matching a longer one that starts with it:
        // "9000000101:" does not match a log line for "90000001012".
        for (String line : server.log()) if (line.startsWith(how + " to " + mobile + ":")) n++;
        return n;
    }

    /** The login screen as onboarding or the splash opens it. */
    private Activity loginScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivityV2.class);
        // The skip option is requested because onboarding and the splash open the screen that way.
        intent.putExtra("show_skip", true);
        return launch(LoginActivityV2.class, intent);
    }

    /** The screen the login screen opens for a number: OTP, sign-up or PIN. */
    private Activity continueWith(String mobile) {
        Activity login = loginScreen();
        type(login, R.id.edit_text_mobile, mobile);
        click(login, R.id.button_continue);
        return next();
    }

    /** Hands a finished screen's result to the screen that started it, as Android would. */
    private void returnTo(Activity parent, Activity child) {
        // The child must already be finishing, or the result it set would not be the one Android
        // hands back.
        assertTrue(child.isFinishing());
        // The child's own intent is passed so the parent can match the result to the request it
        // started.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    private void signIn(String name, String mobile) {
        signIn(name, mobile, 1);
    }

    private Activity pinScreen(String mobile, boolean isResetPin) {
        // as the account tab opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPinActivity.class);
        // Sets up the screen for a new PIN. `isResetPin` chooses between a first PIN and a reset,
        // and the result of a reset carries that flag back.
        intent.putExtra("isSetNewPin", true);
        intent.putExtra("isResetPin", isResetPin);
        intent.putExtra("mobile", mobile);
        return launch(SetPinActivity.class, intent);
    }

    private void enterPin(Activity activity, String pin) {
        type(activity, R.id.edit_text_pin, pin);
        answered();
    }

    /**
     * Corrects the number on the OTP screen and sends it (submit, or resend by SMS), then verifies
     * with the code sent to the new one.
     */
    private void correctAndVerify(Activity otp, String mobile, int send) {
        // Tapping the edit icon makes the number field editable; without it the new number could
        // not be typed.
        click(otp, R.id.image_view_edit_number);
        type(otp, R.id.edit_text_show_mobile_number, mobile);
        click(otp, send);
        // The code is read after the send, so it is the one issued for the corrected number and
        // not the original.
        type(otp, R.id.edit_text_otp, server.lastCode(mobile));
        click(otp, R.id.button_verify_account);
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void logInWithMobileAndOtpResentBySmsAndByCall() {
        String mobile = "9000000101";
        server.signedIn("Asha", mobile, 1);
        Activity login = loginScreen();
        type(login, R.id.edit_text_mobile, mobile);
        click(login, R.id.button_continue);

        Activity otp = next();
        assertTrue(otp instanceof DetectOtpActivity);
        // Continuing sends one SMS; each resend adds one to the count, and asking for a call adds
        // a separate "Call" entry.
        assertEquals(1, sent("SMS", mobile));
        click(otp, R.id.text_view_resend_otp);
        assertEquals(2, sent("SMS", mobile));
        click(otp, R.id.text_view_get_via_call);
        assertEquals(1, sent("Call", mobile));
        assertEquals("Calling you with the OTP…", ShadowToast.getTextOfLatestToast());

        type(otp, R.id.edit_text_otp, server.lastCode(mobile));
        click(otp, R.id.button_verify_account);
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(UserStore.isOtpVerified(prefs()));
        assertEquals("Asha", UserStore.getUser(prefs()).getUserName());
    }

    @Test
    public void wrongOtpIsRefusedAndACorrectedNumberGetsItsOwnOtp() {
        server.signedIn("Kiran", "9000000201", 1);
        server.signedIn("Kavya", "9000000202", 1);
        Activity otp = continueWith("9000000201");

        String code = server.lastCode("9000000201");
        // Picks a code that cannot match: if the real code is "0000" the test types "1111",
        // otherwise "0000".
        type(otp, R.id.edit_text_otp, code.equals("0000") ? "1111" : "0000");
        click(otp, R.id.button_verify_account);
        assertEquals("The OTP you entered is not correct", alert());
        // A refused OTP opens no screen and leaves the user unverified.
        assertNull(next());
        assertFalse(UserStore.isOtpVerified(prefs()));

        // the number was mistyped: the user corrects it on this screen
        correctAndVerify(otp, "9000000202", R.id.text_view_submit_number);
        assertEquals("Kavya", UserStore.getUser(prefs()).getUserName());
    }

    @Test
    public void anEditedNumberTheOtpIsResentToIsTheOneVerified() {
        server.signedIn("Ravi", "9000000203", 1);
        server.signedIn("Rekha", "9000000204", 1);
        // Same as the submit path, but the corrected number is sent through the SMS resend link
        // instead.
        correctAndVerify(continueWith("9000000203"), "9000000204", R.id.text_view_resend_otp);
        assertEquals("Rekha", UserStore.getUser(prefs()).getUserName());
    }

    @Test
    public void anUnknownMobileSignsUpWithANameAndTheOtp() {
        String mobile = "9000000301";
        Activity login = loginScreen();
        type(login, R.id.edit_text_mobile, mobile);
        click(login, R.id.button_continue);

        Activity signUp = next();
        assertTrue(signUp instanceof SignUpActivity);
        // An empty name is refused on the field itself, and no OTP is requested for the number.
        click(signUp, R.id.button_sing_up);
        assertEquals("Please enter your name", ((TextView) signUp.findViewById(R.id.edit_text_user_name)).getError().toString());
        assertNull(server.lastCode(mobile));
        type(signUp, R.id.edit_text_user_name, "Meena");
        click(signUp, R.id.button_sing_up);

        Activity otp = next();
        assertTrue(otp instanceof DetectOtpActivity);
        type(otp, R.id.edit_text_otp, server.lastCode(mobile));
        click(otp, R.id.button_verify_account);
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(UserStore.isOtpVerified(prefs()));
        assertEquals("Meena", UserStore.getUser(prefs()).getUserName());
        assertEquals(mobile, UserStore.getUser(prefs()).getUserMobile());

        // the server now knows the number: logging in again asks for the OTP, not a sign-up
        login = loginScreen();
        type(login, R.id.edit_text_mobile, mobile);
        click(login, R.id.button_continue);
        assertTrue(next() instanceof DetectOtpActivity);
    }

    @Test
    public void aSignUpNumberCorrectedOnTheOtpScreenIsTheOneVerified() {
        Activity login = loginScreen();
        type(login, R.id.edit_text_mobile, "9000000302");
        click(login, R.id.button_continue);
        Activity signUp = next();
        type(signUp, R.id.edit_text_user_name, "Omkar");
        click(signUp, R.id.button_sing_up);

        // The number corrected after sign-up replaces the one typed on the login screen.
        correctAndVerify(next(), "9000000303", R.id.text_view_submit_number);
        assertEquals("9000000303", UserStore.getUser(prefs()).getUserMobile());
    }

    @Test
    public void loginScreenChecksTheNumberAndTheNetwork() {
        Activity login = loginScreen();
        // Five digits is too short to be accepted, so the field shows an error and no screen
        // opens.
        type(login, R.id.edit_text_mobile, "90000");
        click(login, R.id.button_continue);
        assertEquals("Please enter a mobile number", ((TextView) login.findViewById(R.id.edit_text_mobile)).getError().toString());
        assertNull(next());

        String endpoint = System.getProperty("fenritec.api.endpoint");
        try {
            int closed;
            // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
            // there, so the request to that port cannot connect.
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            System.setProperty("fenritec.api.endpoint", "http://127.0.0.1:" + closed + "/v1/");
            type(login, R.id.edit_text_mobile, "9000000401");
            click(login, R.id.button_continue);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        } finally {
            // The endpoint is restored before the assertions run, so a failed assertion does not
            // leave later tests pointed at the closed port.
            System.setProperty("fenritec.api.endpoint", endpoint);
        }
        assertEquals("Please connect to the internet and try again.", alert());
        assertNull(next());
    }

    @Test
    public void pinIsSetAndResetThenLogsInAndIsSentWhenForgotten() {
        String mobile = "9000000501";
        signIn("Nisha", mobile);
        Activity enter = pinScreen(mobile, false);
        enterPin(enter, "1234");
        Activity confirm = next();
        assertEquals("Confirm PIN", ((TextView) confirm.findViewById(R.id.text_view_title)).getText().toString());
        // Confirming the same PIN on the second screen saves it and moves on to the main screen.
        enterPin(confirm, "1234");
        assertEquals(MainActivity.class.getName(), nextScreen());

        // a reset, mistyped once when confirming
        enter = pinScreen(mobile, true);
        enterPin(enter, "5678");
        confirm = next();
        // One wrong digit on confirmation shows a mismatch alert and clears the field, leaving the
        // confirm screen open for another try.
        enterPin(confirm, "5670");
        assertEquals("The PINs do not match", alert());
        assertEquals("", ((TextView) confirm.findViewById(R.id.edit_text_pin)).getText().toString());
        enterPin(confirm, "5678");
        assertEquals("PIN saved", ShadowToast.getTextOfLatestToast());
        // The confirm screen finishes with its result, and the enter screen then finishes too,
        // passing the reset flag back to the tab that opened it.
        returnTo(enter, confirm);
        assertTrue(enter.isFinishing());
        assertTrue(shadowOf(enter).getResultIntent().getBooleanExtra("isResetPin", false));

        // logged out, the login screen asks this number for its PIN
        UserStore.clearStore(RuntimeEnvironment.getApplication(), prefs());
        Activity login = loginScreen();
        type(login, R.id.edit_text_mobile, mobile);
        click(login, R.id.button_continue);
        Activity pin = next();
        assertTrue(pin instanceof SetPinActivity);
        // "1234" was replaced by the reset, so it is refused, and the field is cleared.
        enterPin(pin, "1234");
        assertEquals("The PIN you entered is not correct", alert());
        assertEquals("", ((TextView) pin.findViewById(R.id.edit_text_pin)).getText().toString());
        click(pin, R.id.text_view_forgot_pin);
        assertEquals("Your PIN has been sent to you by SMS.", alert());
        // The server sends the current PIN, "5678", as the latest code for the number.
        assertEquals("5678", server.lastCode(mobile));
        enterPin(pin, "5678");
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(UserStore.isOtpVerified(prefs()));
        assertEquals("Nisha", UserStore.getUser(prefs()).getUserName());
    }

    @Test
    public void loginPromptLeadsIntoTheFlowAndBackToTheFeature() {
        String mobile = "9000000601";
        server.signedIn("Farah", mobile, 1);
        Activity main = launch(MainActivity.class);
        click(main, R.id.fab);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        LoginPromptDialogFragment prompt = (LoginPromptDialogFragment) main.getFragmentManager().findFragmentByTag("LoginPromptDialogFragment");
        assertEquals("Log in to use this feature.", ((TextView) prompt.getView().findViewById(R.id.tv_error_message)).getText().toString());
        prompt.getView().findViewById(R.id.btn_log_in).performClick();

        Activity login = next();
        // The prompt marks the login as a return flow, so a successful OTP returns results instead
        // of opening the main screen.
        assertTrue(login.getIntent().getBooleanExtra("return_flow", false));
        type(login, R.id.edit_text_mobile, mobile);
        click(login, R.id.button_continue);
        Activity otp = next();
        type(otp, R.id.edit_text_otp, server.lastCode(mobile));
        click(otp, R.id.button_verify_account);
        // In the return flow nothing new is started; the results travel back from the OTP screen
        // to the login screen, then to the main screen.
        assertNull(next());
        returnTo(login, otp);
        returnTo(main, login);

        assertTrue(UserStore.isOtpVerified(prefs()));
        // Once the login result arrives, the prompt is dismissed and the scanner for the chosen
        // feature starts.
        assertTrue(prompt.isRemoving() || !prompt.isAdded());
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
    }

    @Test
    public void theHostTurnedJustAfterThePromptsLoginCarriesOn() {
        Activity main = launch(MainActivity.class);
        click(main, R.id.fab);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        main.getFragmentManager().findFragmentByTag("LoginPromptDialogFragment").getView().findViewById(R.id.btn_log_in).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the login succeeds, and the phone turns before the prompt closes itself
        signIn("Gopal", "9000000801");
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("login_success", true));
        main.recreate();
        settle();
        // The login survives the rotation instead of being lost with the old instance.
        assertTrue(UserStore.isOtpVerified(prefs()));
    }

    @Test
    public void aChangedMobileIsVerifiedWithItsOtpInTheApp() {
        signIn("Devi", "9000000701");
        // as the account tab opens the profile
        FragmentLauncherActivity.setFragmentClassName(ProfileEditFragment.class.getName());
        FragmentLauncherActivity.setFragmentArgument(UserStore.getUser(prefs()));
        Activity profile = launch(FragmentLauncherActivity.class);
        // Edit mode must be on before the fields accept the new number and email.
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        type(profile, R.id.edit_text_mobile, "9000000702");
        type(profile, R.id.edit_text_email, "devi@mail.example");
        click(profile, R.id.button_update);

        Activity verify = next();
        assertTrue(verify instanceof FragmentLauncherActivity);
        // the phone turns on the OTP screen
        verify = recreate(verify);
        String code = server.lastCode("9000000702");
        // As in the login test, a code that differs from the real one: "1111" when the real code
        // is "0000", otherwise "0000".
        type(verify, R.id.edit_text_otp, code.equals("0000") ? "1111" : "0000");
        click(verify, R.id.button_verify);
        assertEquals("The OTP you entered is not correct", alert());
        type(verify, R.id.edit_text_otp, code);
        click(verify, R.id.button_verify);
        // The correct code closes the screen and saves the new number for the user.
        assertTrue(verify.isFinishing());
        assertEquals("9000000702", UserStore.getUser(prefs()).getUserMobile());

        // the server now logs this user in by the new number
        UserStore.clearStore(RuntimeEnvironment.getApplication(), prefs());
        Activity login = loginScreen();
        type(login, R.id.edit_text_mobile, "9000000702");
        click(login, R.id.button_continue);
        Activity otp = next();
        type(otp, R.id.edit_text_otp, server.lastCode("9000000702"));
        click(otp, R.id.button_verify_account);
        assertEquals("Devi", UserStore.getUser(prefs()).getUserName());
    }
}
