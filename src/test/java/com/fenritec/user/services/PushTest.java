/*
 * Exercises the app's push handling from end to end under Robolectric: registering the device
 * token, showing app pushes as notifications, their buttons and tap targets, silent broadcasts,
 * and pushes the app must leave alone. A push enters through push(), which builds the Bundle FCM
 * would deliver and calls MyFirebaseMessagingService.onMessageReceived directly. Work the app
 * hands to the job scheduler is caught by the Jobs shadow in a static list. runJobs() replays that
 * work on the matching service, so registrations and delivery reports reach the test server.
 * Tokens are first booked through the app's Retrofit API, so each push refers to a real token id.
 */
package com.fenritec.user.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.receiver.SilentPushReceiver;
import com.fenritec.user.view.activity.BookingStatusActivity;
import com.fenritec.user.view.activity.MainActivity;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.Token;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Installs the Jobs shadow for every test here; without it enqueue would not record anything, and
 * runJobs would find nothing to replay.
 */
@Config(shadows = PushTest.Jobs.class)
public class PushTest extends AppTest {

    /** The job scheduler, keeping each work item so that the test can run it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it is one list for the whole class; each entry is a work item's intent
         * addressed to its job's service, and clearJobs empties it before every test.
         */
        static final List<Intent> queued = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // A copy is made so that setComponent leaves the scheduler's own work item untouched;
            // the component set here is what runJobs compares to pick a service.
            queued.add(new Intent(work.getIntent()).setComponent(job.getService()));
            // The job still goes to the parent shadow, so the scheduler's state and the returned
            // result stay as Robolectric gives them.
            return super.enqueue(job, work);
        }
    }

    /**
     * Static because JUnit makes a new instance for each test method; the count goes on across
     * tests, so every sign-in in the class gets a mobile number no earlier one used.
     */
    private static int signedIn;

    @Before
    public void clearJobs() {
        // Without this, work queued by an earlier test would be replayed by the next one and could
        // show up as a report for the wrong token.
        Jobs.queued.clear();
    }

    /** Runs the queued work of the app's job services on their onHandleWork, then the answers. */
    private void runJobs() {
        // Loops until the list is empty instead of over a snapshot, so work enqueued while a job
        // runs is taken in the same call.
        while (!Jobs.queued.isEmpty()) {
            Intent work = Jobs.queued.remove(0);
            // Matching is on the class name alone; work for any other service goes to
            // UpdateFcmPushStatusService.
            if (work.getComponent().getClassName().equals(FcmRegistrationService.class.getName())) {
                // A fresh service is built and created for each item, and onHandleWork runs
                // directly on the test thread rather than through the scheduler.
                Robolectric.buildService(FcmRegistrationService.class).create().get().onHandleWork(work);
            } else {
                Robolectric.buildService(UpdateFcmPushStatusService.class).create().get().onHandleWork(work);
            }
        }
        settle();
    }

    private Login signIn(String name) {
        // Pre-increment, so the first sign-in uses 1: the format gives 97 followed by 00000001,
        // ten digits in all, and each later call yields a different number.
        String mobile = String.format("97%08d", ++signedIn);
        Login login = signIn(name, mobile, 2);
        return login;
    }

    /** Books today's token at a walk-in queue through the app's API, as the booking screen does. */
    private Token book(Login login, int queueId) {
        JsonObject body = new JsonObject();
        body.addProperty("tokenQueueId", queueId);
        body.addProperty("tokenUserId", login.getUser().getUserId());
        body.addProperty("userName", login.getUser().getUserName());
        body.addProperty("userMobile", login.getUser().getUserMobile());
        body.addProperty("joinDate", LocalDate.now().toString());
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; the callback writes the token into it and the wait below reads it.
        final Token[] made = new Token[1];
        ApiFactory.createDefaultService().createToken(body, new Callback<BaseVo<Token>>() {
            @Override
            public void success(BaseVo<Token> vo, Response response) {
                // BaseVo wraps the result, and its status holds the created Token; a null status
                // leaves made[0] null, and the wait below does not end.
                made[0] = vo.getStatus();
            }

            @Override
            public void failure(RetrofitError error) {
                // Rethrows the Retrofit error on whichever thread runs the callback; made[0] stays
                // null in that case.
                throw error;
            }
        });
        // Holds the test until the callback has stored a token, since createToken reports only
        // through the callback.
        waitFor(() -> made[0] != null);
        return made[0];
    }

    /** Delivers a push as FCM hands it to the app's messaging service. */
    private void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // The nanoTime suffix gives each push in a run its own message id.
        bundle.putString("google.message_id", "m" + System.nanoTime());
        // Arguments are read in pairs, key then value; an odd count reads past the end of the
        // array and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Called directly on a freshly created service, so the handler runs to the end on the test
        // thread before push() returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static String json(Object... pairs) {
        JsonObject o = new JsonObject();
        // Each value goes through Gson.toJsonTree, so numbers stay numbers and strings stay
        // strings: json("tokenId", 1, "queueId", 101) gives {"tokenId":1,"queueId":101}. The
        // result is returned as a String because Bundle values here are strings.
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        return o.toString();
    }

    private NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private List<Notification> shown() {
        // Only notifications still posted are returned; a cancelled one drops out, which the
        // emptiness checks after button taps depend on.
        return shadowOf(notifications()).getAllNotifications();
    }

    /** Taps a notification or one of its buttons: Android starts the MainActivity it holds. */
    private MainActivity tap(PendingIntent intent) throws Exception {
        // Forgets earlier activity starts, so what next() returns comes from this tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        intent.send();
        // The cast expects the tap to open MainActivity; a start of another activity type would
        // throw ClassCastException.
        return (MainActivity) next();
    }

    /** The next activity of the type the app asked for, or null. */
    private Intent started(Class<? extends Activity> type) {
        Intent intent;
        // Consumes started intents in order and drops those of other types, so each call uses up
        // everything up to its first match, and a second call sees only later starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    @Test
    public void newTokenAndMainActivityStartRegisterTheDevice() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Login first = signIn("Asha");
        // Called as FCM does when the token changes, while the first user is signed in.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        // Registration goes through the job queue, so it reaches the server only once the work is
        // replayed here.
        runJobs();
        // Also waits for the id in this preference key, so the check covers the device's own copy
        // as well as the server.
        waitFor(() -> token.equals(prefs().getString("com.fenritec.user.data.user.push_registration_id", null)));
        assertTrue(server.devices.of(first.getUser().getUserId()).contains(token));

        Login second = signIn("Bala");
        // A second user on the same device: starting MainActivity, with no new token, must
        // register the same token for that user.
        launch(MainActivity.class);
        runJobs();
        waitFor(() -> server.devices.of(second.getUser().getUserId()).contains(token));
    }

    @Test
    public void appPushIsShownAndReportedForASignedInUserOnly() {
        // Sent before any sign-in: the push must yield neither a notification nor queued report
        // work.
        push("default", json("topic", "live_status", "tokenId", 1, "queueId", 101, "title", "Hi", "message", "Hi"));
        assertTrue(shown().isEmpty());
        assertTrue(Jobs.queued.isEmpty());

        Token token = book(signIn("Chitra"), 101);
        // jobId 77 and isReminder 0 make this an ordinary status push whose jobId must come back
        // in its delivery report.
        push("default", json("topic", "live_status", "tokenId", token.getTokenId(), "queueId", 101,
                "title", "Your turn is near", "message", "Two tokens before you", "jobId", 77, "isReminder", 0));
        Notification shown = shown().get(0);
        assertEquals("com.fenritec.user.app.channel_default", shown.getChannelId());
        assertEquals("Your turn is near", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Two tokens before you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.contentIntent);
        // The delivery report is sent only from queued work, so the wait below would not end
        // without replaying it.
        runJobs();
        waitFor(() -> report(token.getTokenId()) != null);
        assertEquals(77, report(token.getTokenId()).get("jobId").getAsInt());
        assertEquals("DELIVERED", report(token.getTokenId()).get("status").getAsString());
    }

    private JsonObject report(int tokenId) {
        // Returns the first report for the token; every report is expected to carry tokenId, since
        // a missing one makes get return null and getAsInt throw.
        for (JsonObject report : server.devices.reports()) if (report.get("tokenId").getAsInt() == tokenId) return report;
        return null;
    }

    @Test
    public void statusCheckAndReminderButtonsAnswerForTheToken() throws Exception {
        Login login = signIn("Dev");
        // Three tokens at three queues, so each button's effect can be read from its own token's
        // server status.
        Token here = book(login, 101), yes = book(login, 401), no = book(login, 402);

        push("default", json("topic", "status_check", "tokenId", here.getTokenId(), "queueId", 101,
                "title", "Are you at the clinic?", "message", "Tell us if you are waiting"));
        Notification check = shown().get(0);
        assertEquals("YES", check.actions[0].title.toString());
        // YES on a status check marks the token T_PROCESS, shows a thank-you toast and removes the
        // notification.
        tap(check.actions[0].actionIntent);
        waitFor(() -> "T_PROCESS".equals(server.devices.status(here.getTokenId())));
        assertEquals("Thank you for your response.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown().isEmpty());

        // isReminder 1 turns a live_status push into a reminder carrying YES and NO buttons.
        String reminder = json("topic", "live_status", "queueId", 401, "tokenId", yes.getTokenId(), "isReminder", 1,
                "title", "Reminder", "message", "Will you come today?");
        push("default", reminder);
        Notification asked = shown().get(0);
        assertEquals("YES", asked.actions[0].title.toString());
        assertEquals("NO", asked.actions[1].title.toString());
        tap(asked.actions[0].actionIntent);
        // YES confirms the token (T_CONFIRM) and opens the booking status screen for that same
        // token.
        waitFor(() -> "T_CONFIRM".equals(server.devices.status(yes.getTokenId())));
        settle();
        assertEquals(yes.getTokenId(), started(BookingStatusActivity.class).getIntExtra("tokenId", 0));
        assertTrue(shown().isEmpty());

        // Rewrites the reminder as text for the third token, so it relies on "401" and the
        // confirmed token's id each appearing only in their own fields.
        push("default", reminder.replace("401", "402").replace(String.valueOf(yes.getTokenId()), String.valueOf(no.getTokenId())));
        // NO, the second action, cancels the token (T_CANCEL) and confirms it with a toast.
        tap(shown().get(0).actions[1].actionIntent);
        waitFor(() -> "T_CANCEL".equals(server.devices.status(no.getTokenId())));
        settle();
        assertEquals("Your token has been cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAPushOpensTheScreenOfItsTopic() throws Exception {
        Token token = book(signIn("Esha"), 101);
        push("default", json("topic", "live_status", "tokenId", token.getTokenId(), "queueId", 101, "message", "Now serving 3"));
        // A live_status tap leads to BookingStatusActivity carrying the token and queue ids as
        // extras.
        tap(shown().get(0).contentIntent);
        Intent status = started(BookingStatusActivity.class);
        assertEquals(token.getTokenId(), status.getIntExtra("tokenId", 0));
        assertEquals(101, status.getIntExtra("queueId", 0));

        // Cleared so that shown().get(0) is the next push's notification, not the one already
        // tapped.
        notifications().cancelAll();
        // The business details travel under their own data key beside "default", and the payment
        // screen gets them as a string extra.
        push("default", json("topic", "show_payment_screen", "queueId", 201, "message", "Pay for your visit"),
                "business", json("businessId", 2, "queueId", 201, "businessName", "Smile Dental Care"));
        tap(shown().get(0).contentIntent);
        Intent payment = started(PaymentChargesActivityV2.class);
        assertTrue(payment.getStringExtra("business").contains("Smile Dental Care"));
        // Launched from the captured intent, the charges screen must show the booking charges
        // label and the pay-now text for 50.
        Activity charges = launch(PaymentChargesActivityV2.class, payment);
        assertTrue(visibleTexts(charges.getWindow().getDecorView()).containsAll(List.of("Booking charges", charges.getString(R.string.pay_now_rs, "50"))));

        notifications().cancelAll();
        push("default", json("topic", "fenritec_membership", "message", "Plus is here"));
        // The membership topic opens MainActivity on tab 4, with the pager on the same page.
        MainActivity main = tap(shown().get(0).contentIntent);
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(4, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void silentPushIsBroadcastAndReportedButNotShown() {
        Token token = book(signIn("Farah"), 101);
        List<String> heard = new ArrayList<>();
        // The static listener records topic and id; it is set back to null right after, so it does
        // not carry into later tests.
        SilentPushReceiver.listener = (topic, id) -> heard.add(topic + " " + id);
        // sound "silent" makes the app broadcast the push instead of showing it.
        push("default", json("sound", "silent", "topic", "live_status", "tokenId", token.getTokenId(), "queueId", 101, "jobId", 9));
        settle();
        SilentPushReceiver.listener = null;
        assertEquals(List.of("live_status " + token.getTokenId()), heard);
        assertTrue(shown().isEmpty());
        Intent sent = null;
        // Keeps the last broadcast with the receiver's action; if none was sent, sent stays null
        // and the next assertion throws NullPointerException.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SilentPushReceiver.ACTION.equals(b.getAction())) sent = b;
        }
        assertEquals(token.getTokenId(), sent.getIntExtra("id", 0));
        assertEquals("live_status", sent.getStringExtra("topic"));
        // A silent push still queues a delivery report.
        runJobs();
        waitFor(() -> report(token.getTokenId()) != null);
    }

    @Test
    public void freshchatAndCleverTapPushesAreLeftToTheirSdks() {
        signIn("Gita");
        String ours = json("topic", "live_status", "tokenId", 1, "queueId", 101, "message", "From an agent");
        // Both pushes carry a valid app payload under "default", yet the source key and the
        // wzrk_pn key make the app ignore them: nothing is shown and no work is queued.
        push("source", "freshchat_user", "default", ours);
        push("wzrk_pn", "true", "nm", "Weekend offer", "default", ours);
        assertTrue(shown().isEmpty());
        assertTrue(Jobs.queued.isEmpty());
    }

    @Test
    public void malformedDefaultFallsBackToTheFlatMessage() throws Exception {
        signIn("Hema");
        // A flat message with no "default" payload shows nothing and queues nothing.
        push("message", "No payload");
        assertTrue(shown().isEmpty());
        assertTrue(Jobs.queued.isEmpty());

        // tokenId is not a number: the topic read before it stays, the text is the flat message
        push("default", json("topic", "fenritec_membership", "tokenId", "x", "title", "Plus"), "message", "Renew your plan");
        Notification shown = shown().get(0);
        // The title falls back to the app's fixed title instead of the payload's, and the flat
        // message fills both the text and the sub text.
        assertEquals("Fenritec", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Renew your plan", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Renew your plan", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The topic read before the failure still decides the tap target: tab 4 of MainActivity.
        MainActivity main = tap(shown.contentIntent);
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
    }
}
