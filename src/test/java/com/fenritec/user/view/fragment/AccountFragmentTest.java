/*
 * Tests the account tab of MainActivity and each screen it leads to: profile editing, family
 * members, settings, language, the about and privacy pages, help chat and logout. accountTab signs
 * in, builds MainActivity through a controller kept in mainController, and scrolls the pager to
 * the tab, and closeMain tears that controller down after each test. Tests tap rows, read the
 * intents the shadows record, and use returnTo to replay a finished child screen's result into its
 * parent. Server state is checked through the app's own Retrofit service via ask and serverLogin,
 * or through server.log and server.lastCode for sent codes.
 */
package com.fenritec.user.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.AboutActivity;
import com.fenritec.user.view.activity.FragmentLauncherActivity;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.view.activity.MainActivity;
import com.fenritec.user.view.activity.SetPinActivity;
import com.fenritec.user.view.activity.ViewAllPrescriptionsActivity;
import com.fenritec.user.view.activity.WebViewActivity;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.UserPreference;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The account tab's jobs, each started from the tab as a user reaches it. */
public class AccountFragmentTest extends AppTest {

    /**
     * Held so closeMain can drive MainActivity through pause, stop and destroy; it stays null in
     * tests that never open the tab, such as the privacy and language tests.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Set only when accountTab signs someone in; the payments and language tests compare against
     * it.
     */
    private int userId;

    @After
    public void closeMain() {
        // Tearing the activity down ends its lifecycle so it cannot act on later tests' state.
        if (mainController != null) mainController.pause().stop().destroy();
    }

    /** Signs the user in (or not, for a null name) as a login leaves the store, then opens the account tab. */
    private Activity accountTab(String name, String mobile) {
        // The onboarding flag is written to the prefs the app reads, before any login is stored.
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        if (name != null) {
            // The login is stored through AppTest with 1 as its last argument, and its user id is
            // kept for later checks.
            Login login = signIn(name, mobile, 1);
            userId = login.getUser().getUserId();
        }
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // tabs exist to be selected.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainController.get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // the pager scrolls to the tab as it is drawn
        View decor = main.getWindow().getDecorView();
        // Settling and drawing alternate four times; each draw gives the pager a frame in which
        // its scroll to tab 4 can advance.
        for (int i = 0; i < 4; i++) {
            settle();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        return main;
    }

    /** Hands the finished screen's result back to the one that started it, as Android does. */
    private void returnTo(Activity parent, Activity child) {
        // Asserting first that the child finished means a screen left open fails here rather than
        // delivering a result it never set.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /**
     * Sets the text directly, with no key events, so only listeners reacting to text changes see
     * it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the name of each row in layout_profiles in display order; with no members it answers
     * an empty list.
     */
    private static List<String> members(Activity main) {
        List<String> names = new ArrayList<>();
        ViewGroup rows = main.findViewById(R.id.layout_profiles);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_profilename)).getText().toString());
        }
        return names;
    }

    /** Asks the server through the app's own API and waits for the answer. */
    private <T> BaseVo<T> ask(Consumer<Callback<BaseVo<T>>> request) {
        // The callback writes the answer into an AtomicReference that waitFor polls until it is
        // set.
        AtomicReference<BaseVo<T>> answer = new AtomicReference<>();
        request.accept(new Callback<BaseVo<T>>() {
            @Override
            public void success(BaseVo<T> vo, Response response) {
                answer.set(vo);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request rethrows the RetrofitError from inside the callback, so a
                // server error surfaces there instead of as a timeout.
                throw error;
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** The user the server holds under the mobile, as an OTP login answers. */
    private BaseVo<Login> serverLogin(String mobile) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        // The OTP request only has to complete; its callback is passed as a raw type, and the code
        // it sends is read from server.lastCode.
        ask(cb -> ApiFactory.createDefaultService().generateOtp(body, (Callback) cb));
        // The same body, now carrying the mobile and the sent code, is the login request, so the
        // answer is the user the server holds under that mobile.
        body.addProperty("password", server.lastCode(mobile));
        return ask(cb -> ApiFactory.createDefaultService().verifyUserLogin(body, cb));
    }

    @Test
    public void accountTabShowsTheUserAndItsEntriesAndLogsOut() {
        Activity main = accountTab("Asha", "9100000001");
        // Before any edit the details card shows just the name and the mobile.
        assertEquals(List.of("Asha", "9100000001"), visibleTexts(main.findViewById(R.id.cardview_account_details)));
        assertEquals("Set PIN", ((TextView) main.findViewById(R.id.tv_set_pin)).getText().toString());

        main.findViewById(R.id.layout_set_pin).performClick();
        // Set PIN opens a new-PIN flow, not a reset, for the user's stored mobile.
        Intent pin = shadowOf(main).getNextStartedActivity();
        assertEquals(SetPinActivity.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("isSetNewPin", false));
        assertFalse(pin.getBooleanExtra("isResetPin", true));
        assertEquals("9100000001", pin.getStringExtra("mobile"));
        main.findViewById(R.id.layout_prescriptions).performClick();
        assertEquals(ViewAllPrescriptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.layout_payments).performClick();
        // Payments open in a host activity, and the fragment it holds receives the signed-in
        // user's id as an argument.
        FragmentActivity payments = (FragmentActivity) next();
        PaymentTransactionsFragment hosted = (PaymentTransactionsFragment) payments.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_container);
        assertEquals(userId, hosted.getArguments().getInt("userId"));

        main.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(UserStore.isOtpVerified(prefs()));
        assertEquals(0, prefs().getInt("com.fenritec.user.data.user.user_id", 0));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivityV2.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("show_skip", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedOutAccountTabOffersLoginAndSettings() {
        // With no stored login, the tab shows the logged-out card, hides account details and
        // logout, and its login button starts login without skip.
        Activity main = accountTab(null, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardview_not_logged_in).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cardview_account_details).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
        main.findViewById(R.id.btn_log_in).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivityV2.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("show_skip", true));

        main.findViewById(R.id.layout_settings).performClick();
        Activity settings = next();
        // Settings hides the language row when no one is signed in.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_language).getVisibility());
    }

    @Test
    public void profileEditSavesNameAndEmailThenAChangedMobileAfterItsOtp() {
        Activity main = accountTab("Bala", "9100000002");
        main.findViewById(R.id.cardview_account_details).performClick();
        Activity profile = next();
        assertTrue(visibleTexts(profile.getWindow().getDecorView()).containsAll(List.of("Profile", "Bala", "9100000002")));
        // The edit menu item makes the fields editable before typing.
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        type(profile, R.id.edit_text_business_name, "Bala Rao");
        type(profile, R.id.edit_text_email, "bala@in.mail.example");
        profile.findViewById(R.id.button_update).performClick();
        settle();
        // The profile screen finished after saving, and its result refreshes the card to name,
        // mobile and the new email.
        returnTo(main, profile);
        assertEquals(List.of("Bala Rao", "9100000002", "bala@in.mail.example"), visibleTexts(main.findViewById(R.id.cardview_account_details)));
        // The server holds the new email as well, read back by logging in under the same mobile.
        assertEquals("bala@in.mail.example", serverLogin("9100000002").getStatus().getUser().getUserEmail());

        main.findViewById(R.id.cardview_account_details).performClick();
        profile = next();
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        // Changing the mobile is not saved directly: pressing update opens a verification screen
        // for the new number.
        type(profile, R.id.edit_text_mobile, "9100000022");
        profile.findViewById(R.id.button_update).performClick();
        settle();
        Activity verify = next();
        assertEquals("Verify mobile number", verify.getTitle().toString());
        // no SMS came: once the wait runs out the user asks for another code
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(verify.findViewById(R.id.button_resend_otp).isEnabled());
        verify.findViewById(R.id.button_resend_otp).performClick();
        settle();
        // Two SMS went to the new mobile: the first code and the resent one.
        assertEquals(2, server.log().stream().filter(line -> line.startsWith("SMS to 9100000022:")).count());
        type(verify, R.id.edit_text_otp, server.lastCode("9100000022"));
        verify.findViewById(R.id.button_verify).performClick();
        settle();
        assertTrue(verify.isFinishing());
        // Pausing and resuming makes the tab reload the user from the store, picking up the
        // verified mobile.
        mainController.pause().resume();
        settle();
        assertEquals(List.of("Bala Rao", "9100000022", "bala@in.mail.example"), visibleTexts(main.findViewById(R.id.cardview_account_details)));
        assertEquals("Bala Rao", serverLogin("9100000022").getStatus().getUser().getUserName());
        // The old mobile no longer logs in; the login answers an error whose code is checked as
        // 341.
        assertEquals(341, serverLogin("9100000002").getError().getCode());
    }

    /** The phone's contacts, as the contacts provider answers the picker's Uri. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers only what the contact picker flow queries: for the phone-number Uri, a number
         * row only when the contact id argument is "17" and the selection ends with the mobile
         * type; for any other Uri, one contact row whose id is the Uri's last segment and whose
         * name is fixed.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("17".equals(args[0]) && selection.endsWith("= " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
                    phones.addRow(new Object[] {"+91 91000 00033"});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[] {uri.getLastPathSegment(), "Meena"});
            return contact;
        }

        /**
         * The remaining operations do nothing, since the add-member screen only queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void familyMemberPickedFromContactsIsVerifiedByCallThenEditedAndDeleted() {
        Activity main = accountTab("Chitra", "9100000003");
        main.findViewById(R.id.layout_add_person).performClick();
        Activity add = next();
        // The permission and the provider must both be in place before the picker runs, or the
        // screen cannot read the picked contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        add.findViewById(R.id.tv_add_from_contacts).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result points at contact 17, which the provider above answers with one
        // mobile number.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "17")));
        // The stored number "+91 91000 00033" appears as "9100000033", with the country code and
        // spaces removed before it fills the field.
        assertEquals(List.of("Add member", "Add from contacts", "Meena", "9100000033", "Add"), visibleTexts(add.getWindow().getDecorView()));
        add.findViewById(R.id.btn_add).performClick();
        settle();
        // Asking for the OTP by call makes the server log a call to the number with the code in
        // its message.
        add.findViewById(R.id.tv_otp_on_call).performClick();
        settle();
        assertTrue(server.log().contains("Call to 9100000033: " + server.lastCode("9100000033")
                + " is your one time password. Do not share it with anyone."));
        type(add, R.id.et_otp, server.lastCode("9100000033"));
        add.findViewById(R.id.btn_verify).performClick();
        settle();
        returnTo(main, add);
        assertEquals(List.of("Meena"), members(main));

        ((ViewGroup) main.findViewById(R.id.layout_profiles)).getChildAt(0).performClick();
        Activity edit = next();
        // A member verified by OTP does not show the not-verified label.
        assertEquals(View.GONE, edit.findViewById(R.id.tv_not_verified).getVisibility());
        shadowOf(edit).clickMenuItem(R.id.action_edit);
        type(edit, R.id.et_name, "Meena K");
        // Changing the member's mobile requires a fresh OTP for the new number before the edit is
        // saved.
        type(edit, R.id.et_mobile, "9100000034");
        edit.findViewById(R.id.btn_add).performClick();
        settle();
        type(edit, R.id.et_otp, server.lastCode("9100000034"));
        edit.findViewById(R.id.btn_verify).performClick();
        settle();
        returnTo(main, edit);
        assertEquals(List.of("Meena K"), members(main));

        ((ViewGroup) main.findViewById(R.id.layout_profiles)).getChildAt(0).performClick();
        Activity delete = next();
        // The delete screen opens prefilled with the edited mobile; deleting through the menu
        // leaves no members.
        assertEquals("9100000034", ((EditText) delete.findViewById(R.id.et_mobile)).getText().toString());
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        settle();
        returnTo(main, delete);
        assertEquals(List.of(), members(main));
    }

    @Test
    public void memberChecksRejectAShortNameAWrongLengthMobileAndAWrongOtp() {
        Activity main = accountTab("Dinesh", "9100000005");
        main.findViewById(R.id.layout_add_person).performClick();
        Activity add = next();
        // The name " Al " is refused with an error on the name field, before any mobile is
        // checked.
        type(add, R.id.et_name, " Al ");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Please enter a name", ((EditText) add.findViewById(R.id.et_name)).getError().toString());
        type(add, R.id.et_name, "Alka");
        // A nine-digit mobile is refused, and no code is sent for it, so the OTP field stays
        // hidden.
        type(add, R.id.et_mobile, "910000005");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Please enter a mobile number", ((EditText) add.findViewById(R.id.et_mobile)).getError().toString());
        settle();
        assertNull(server.lastCode("910000005")); // nothing was sent
        assertEquals(View.GONE, add.findViewById(R.id.et_otp).getVisibility());

        type(add, R.id.et_mobile, "9100000055");
        add.findViewById(R.id.btn_add).performClick();
        settle();
        String sent = server.lastCode("9100000055");
        // Whichever code was sent, the entered one differs from it, so verification must fail.
        type(add, R.id.et_otp, sent.equals("0000") ? "1111" : "0000");
        add.findViewById(R.id.btn_verify).performClick();
        settle();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The OTP you entered is not correct"));
        ShadowDialog.getLatestDialog().dismiss();
        // After the wrong-code dialog is dismissed, the OTP field is empty for another try.
        assertEquals("", ((EditText) add.findViewById(R.id.et_otp)).getText().toString());
        add.onBackPressed(); // backed out unverified: the member is listed, still unverified
        returnTo(main, add);

        ((ViewGroup) main.findViewById(R.id.layout_profiles)).getChildAt(0).performClick();
        Activity edit = next();
        // The unverified member's screen shows the label; tapping it sends a fresh SMS, which the
        // last log line records.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_not_verified).getVisibility());
        edit.findViewById(R.id.tv_not_verified).performClick();
        settle();
        assertTrue(server.log().get(server.log().size() - 1).startsWith("SMS to 9100000055"));
        type(edit, R.id.et_otp, server.lastCode("9100000055"));
        edit.findViewById(R.id.btn_verify).performClick();
        settle();
        assertTrue(edit.isFinishing());

        main.findViewById(R.id.layout_add_person).performClick();
        add = next();
        // A member added with a name and no mobile is saved straight away with a toast, and the
        // list shows both members in the order added.
        type(add, R.id.et_name, "Baby Alka");
        add.findViewById(R.id.btn_add).performClick();
        settle();
        assertEquals("Member added", ShadowToast.getTextOfLatestToast());
        returnTo(main, add);
        assertEquals(List.of("Alka", "Baby Alka"), members(main));
    }

    @Test
    public void settingsSavesTheNotificationLanguageAndHandsOnItsOtherRows() {
        Activity main = accountTab("Esha", "9100000006");
        main.findViewById(R.id.layout_settings).performClick();
        Activity settings = next();
        // Before any choice the row shows "ENGLISH" in capitals, and after choosing it shows
        // "Hindi".
        assertEquals("ENGLISH", ((TextView) settings.findViewById(R.id.tv_language)).getText().toString());
        settings.findViewById(R.id.layout_language).performClick();
        Activity language = next();
        assertTrue(visibleTexts(language.getWindow().getDecorView()).containsAll(List.of("English", "Marathi", "Hindi")));
        language.findViewById(R.id.radio_button_hindi).performClick();
        settle();
        returnTo(settings, language);
        assertEquals("Hindi", ((TextView) settings.findViewById(R.id.tv_language)).getText().toString());
        BaseVo<UserPreference> saved = ask(cb -> ApiFactory.createDefaultService().getUserPreference(userId, cb));
        // The server stores Hindi as language id 2, read back through the app's own preference
        // route.
        assertEquals(Integer.valueOf(2), saved.getStatus().getLanguageId());

        settings.findViewById(R.id.layout_refer_friend).performClick();
        // Refer-a-friend starts a chooser; the send intent inside it carries the share text.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Book clinic tokens and follow the queue live with Fenritec.", share.getStringExtra(Intent.EXTRA_TEXT));
        settings.findViewById(R.id.layout_contact_us).performClick();
        Intent call = shadowOf(settings).getNextStartedActivity();
        // Contact us starts a dial intent for a fixed number rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100100", call.getDataString());
        settings.findViewById(R.id.layout_help_us_improve).performClick();
        Intent email = shadowOf(settings).getNextStartedActivity();
        // Help us improve starts an email intent with a fixed recipient and subject.
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Fenritec Enquiry", email.getStringExtra(Intent.EXTRA_SUBJECT));
        settings.findViewById(R.id.layout_rate_us).performClick();
        // Rate us opens a store page URL that ends with the app's own package id.
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("details?id=com.fenritec.user"));

        settings.findViewById(R.id.layout_about).performClick();
        Activity about = next();
        assertTrue(about instanceof AboutActivity);
        assertTrue(visibleTexts(about.getWindow().getDecorView()).contains("Version 3.4"));
    }

    @Test
    public void languageScreenOffersOnlyTheLanguagesOfTheUsersCity() {
        signIn("Gauri", "9100000008", 3); // Nashik: English and Marathi
        // as the settings screen opens it
        FragmentLauncherActivity.setFragmentClassName(NotificationLanguageFragment.class.getName());
        // The language fragment is opened in FragmentLauncherActivity, which takes its fragment
        // class from the static set just before.
        List<String> texts = visibleTexts(launch(FragmentLauncherActivity.class).getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("English", "Marathi")));
        assertFalse(texts.contains("Hindi"));
    }

    @Test
    public void privacyPageOpensFromAboutAndItsMailtoLinksBecomeAnEmail() {
        launch(AboutActivity.class).findViewById(R.id.btn_privacy).performClick();
        Activity web = next();
        assertTrue(web instanceof WebViewActivity);
        assertEquals("Privacy policy", web.getTitle().toString());
        WebView page = web.findViewById(R.id.web_view);
        // The privacy screen loads a fixed page in its WebView under the title "Privacy policy".
        assertEquals("https://portal.example/privacy", shadowOf(page).getLastLoadedUrl());

        String link = "mailto:privacy@mail.example?subject=Data";
        // A mailto link is always intercepted; with no app able to send email the screen shows a
        // toast and starts nothing.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getNextStartedActivity());
        // Registering an activity with a SEND text/plain filter in the default category gives the
        // package manager an email app to resolve.
        ComponentName mailApp = new ComponentName("mail.example", "mail.example.Compose");
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(mailApp, filter());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        // The same link now starts a SEND intent whose recipient and subject come from the mailto
        // address and its subject parameter.
        Intent email = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("privacy@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Data", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * The IntentFilter constructor with a MIME type declares a checked MalformedMimeTypeException,
     * wrapped here because the type is fixed.
     */
    private static android.content.IntentFilter filter() {
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            return filter;
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void helpIdentifiesTheUserToTheChatAndTheRestoreIdItSendsIsSaved() throws Exception {
        // as in a new process: the support library's broadcast manager, a static, is made again
        // for this run's application instead of an earlier test's
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static instance makes the next getInstance build a manager for this test's
        // application.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The helper's initialized flag and the chat user are both reset, so the help tap below
        // sets the chat up and identifies the user from scratch.
        new FreshchatHelper(RuntimeEnvironment.getApplication()).setInitialized(false);
        Freshchat.resetUser(RuntimeEnvironment.getApplication());
        Activity main = accountTab("Farah", "9100000007");
        // No restore id is stored before help is opened.
        assertNull(prefs().getString("freshchat_restore_id", null));
        main.findViewById(R.id.layout_help).performClick();
        settle();
        // After the help tap, the restore id the chat SDK holds for the user is the one saved in
        // prefs.
        String restoreId = Freshchat.getInstance(main).getUser().getRestoreId();
        assertNotNull(restoreId);
        assertEquals(restoreId, prefs().getString("freshchat_restore_id", null));
    }
}
