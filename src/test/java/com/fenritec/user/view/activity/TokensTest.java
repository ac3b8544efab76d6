/*
 * Runs the token screens under Robolectric against the HTTP server at server.endpoint(), covering
 * the live list, status, cancelling, rescheduling, history, notifications and QR check-in. Each
 * test first creates tokens through call(), which uses the same routes the app uses, then launches
 * MainActivity or BookingStatusActivity and drives it by tapping visible text. It then checks both
 * what the screen shows and the stored token that status() reads back. A screen started for a
 * result is replayed into its caller with returnResult. Server answers arrive asynchronously, so
 * the tests poll with waitFor, see, opened or alert before asserting.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.view.adapter.TokenListAdapter;
import com.fenritec.user.view.fragment.HistoryFragment;
import com.fenritec.user.view.fragment.LiveTokensFragment;
import com.fenritec.user.view.fragment.TokenInfoFragment;
import com.fenritec.user.vo.Login;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The user's tokens: live tab, status, cancel, reschedule, history, notifications and QR check-in. */
public class TokensTest extends AppTest {

    /**
     * Both dates are ISO strings (yyyy-MM-dd) fixed once when the class loads. DAY_AFTER is two
     * days ahead, so a token booked on it is upcoming rather than live and lies outside any
     * same-day cancellation threshold.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String DAY_AFTER = LocalDate.now().plusDays(2).toString();

    // ---- helpers: the server's API as the app calls it, and the screens' parts

    /** Calls the server as the app does and answers the envelope's status, failing on an error. */
    private static JsonElement call(String method, String path, JsonObject body) {
        // Any IOException from opening, writing or reading is rethrown unchecked, so helper
        // callers need no throws clause.
        try {
            // Paths are written with a leading slash that substring(1) drops before joining, so
            // "/appointment/create" is appended as "appointment/create" to whatever endpoint()
            // returns.
            HttpURLConnection c = (HttpURLConnection) new URL(server.endpoint() + path.substring(1)).openConnection();
            c.setRequestMethod(method);
            // The same fixed Basic credentials go with every call, whatever the route or method.
            c.setRequestProperty("Authorization", "Basic dGVzdDp0ZXN0");
            // Only a non-null body turns on output and the JSON content type; GET calls such as
            // status() pass null and send no body.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Closing the stream in try-with-resources finishes the request body before
                // getInputStream reads the reply.
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for an HTTP error status, which surfaces as the
            // IllegalStateException below; a successful reply must be a JSON object envelope.
            JsonObject answer = new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The whole envelope is the failure message, so a refused request fails the test here
            // with the server's own error text.
            assertTrue(answer.toString(), answer.get("success").getAsBoolean());
            // Only the envelope's "status" member is handed back; callers that expect a token call
            // getAsJsonObject on it.
            return answer.get("status");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Arguments alternate key then value; each value goes through Gson's toJsonTree, so
     * json("queueId", 1002, "reason", "Busy") gives {"queueId":1002,"reason":"Busy"} with the
     * number unquoted. An odd count throws at pairs[i + 1], and a non-String key fails the cast.
     */
    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        return o;
    }

    /** Signs the user in as a login would store it; answers the user's id. */
    private int signIn(String name, String mobile) {
        // The onboarding flag is written to the same prefs the app reads before the login is
        // stored.
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        // Delegates to AppTest's three-argument signIn, passing 2 as its last argument, and keeps
        // only the user id from the answered Login.
        Login login = signIn(name, mobile, 2);
        return login.getUser().getUserId();
    }

    /** A walk-in token (PUT /appointment/create); a null time is "now". */
    private static JsonObject walkIn(int userId, int queueId, String date, String time) {
        // Name and mobile come from the id, so user 57 is booked as "U57" with mobile "957"; the
        // details-page check in statusShowsNumberPlaceAndEta relies on the "U" prefix.
        JsonObject body = json("tokenQueueId", queueId, "tokenUserId", userId, "userName", "U" + userId,
                "userMobile", "9" + userId, "joinDate", date);
        // Leaving joinTime out lets the server pick the time, which the policy test uses to book
        // inside the cancellation threshold.
        if (time != null) body.addProperty("joinTime", time);
        return call("PUT", "/appointment/create", body).getAsJsonObject();
    }

    /** A token in a slot of a scheduled queue (POST /schedule/appointment). */
    private static JsonObject scheduled(int userId, int queueId, int slotId, String date, String time) {
        // Unlike walkIn, this route names the slot id, so the later slot-group and time assertions
        // depend on which slot a test passes.
        return call("POST", "/schedule/appointment", json("queueId", queueId, "userId", userId, "slotId", slotId,
                "joinDate", date, "joinTime", time)).getAsJsonObject();
    }

    private static JsonObject status(JsonObject token) {
        // Reads the server's stored copy of the token, keyed by the tokenId and queueId that
        // walkIn or scheduled answered, so tests can check statusType, tokenMetadata, counts and
        // dates after the app acts.
        return call("GET", "/user/appointment/status?tokenId=" + token.get("tokenId").getAsInt() + "&queueId="
                + token.get("queueId").getAsInt(), null).getAsJsonObject();
    }

    /** The status screen as the live list opens it. */
    private BookingStatusActivity openStatus(JsonObject token) {
        // The four extras mirror what the live list puts in when a row is tapped; isHistoryToken
        // is false and the status type is taken from the token as booked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingStatusActivity.class);
        intent.putExtra("tokenId", token.get("tokenId").getAsInt());
        intent.putExtra("queueId", token.get("queueId").getAsInt());
        intent.putExtra("isHistoryToken", false);
        intent.putExtra("historyTokenStatusType", token.get("statusType").getAsString());
        return launch(BookingStatusActivity.class, intent);
    }

    /** Hands the result of the activity the screen started back to it, as Android would. */
    private void returnResult(Activity caller, Activity started) {
        // The started activity's own intent stands in as the request, and settle lets the caller's
        // onActivityResult work, such as a reload, finish before the test looks.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        settle();
    }

    private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        // Matches the exact class only, not subclasses, and answers the first such fragment; if
        // there is none it fails with the class name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f.getClass() == type) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        // The view under the id must be a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Fragment f) {
        // list_my is a SuperRecyclerView wrapper; tests count and read rows on the inner
        // RecyclerView it holds.
        return ((com.malinskiy.superrecyclerview.SuperRecyclerView) f.getView().findViewById(R.id.list_my)).getRecyclerView();
    }

    private MainActivity main() {
        MainActivity main = launch(MainActivity.class);
        // Settling after launch lets the first server answers reach the tabs before a test reads
        // them.
        settle();
        return main;
    }

    /** Picks a tab; the screen's frames are drawn, so the pager's page scroll runs to its end. */
    private void selectTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        settle();
        // Drawing the decor into an off-screen bitmap of its own size gives the pager frames to
        // run its page scroll; a decor of zero width or height would make createBitmap throw.
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        settle();
    }

    /** Taps the row or button that holds the text, as a user would. */
    private static void tap(View root, String text) {
        // The first TextView whose whole text equals the argument is used; on a miss the error
        // lists every visible text to help locate the wrong label.
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Climbing from the label to the nearest ancestor with a click listener makes a tap on a
        // row's text click the row itself, as a finger would.
        view.performClick();
    }

    /**
     * Searches depth first, children in index order, and answers the first exact match or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits until the screen shows the texts (answers from the server arrive); answers what it shows. */
    private List<String> see(Activity activity, String... texts) {
        // Blocks until every given text is visible at once, then reads the screen again so the
        // answer reflects the state after the wait.
        waitFor(() -> visibleTexts(screen(activity)).containsAll(Arrays.asList(texts)));
        return visibleTexts(screen(activity));
    }

    /** Waits for the screen the app opens after an answer from the server, and starts it. */
    private Activity opened() {
        // peekNextStartedActivity leaves the intent queued, so next() can still take and start it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next();
    }

    /** Waits for the alert that starts with the text; answers its whole message. */
    private String alert(String start) {
        // Passes only while the latest dialog is showing and its standard message view begins with
        // the text, so an older or dismissed dialog cannot satisfy it.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return message != null && ((TextView) message).getText().toString().startsWith(start);
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String liveCount(MainActivity main) {
        // The live count is read from the custom view of tab index 1, the same tab selectTab(main,
        // 1) opens.
        return text(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).getCustomView(), R.id.text_view_token_count);
    }

    // ---- one test per job

    @Test
    public void liveTabListsTodaysAndUpcomingTokensCountsTheLiveOnesAndOpensOne() {
        // Today's token is in queue 1002 and the upcoming one in queue 701, so the two rows carry
        // different places.
        int me = signIn("Asha", "7710000001");
        JsonObject today = scheduled(me, 1002, 41, TODAY, "10:00:00");
        scheduled(me, 701, 21, DAY_AFTER, "10:00:00");

        MainActivity main = main();
        // The count is "1" even though two tokens exist, because only today's token counts as
        // live.
        waitFor(() -> liveCount(main).equals("1"));
        selectTab(main, 1);
        RecyclerView rows = list(fragment(main, LiveTokensFragment.class));
        waitFor(() -> rows.getChildCount() == 2);
        List<String> first = visibleTexts(rows.getChildAt(0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("LIVE", "Token " + today.get("tokenNumber"), "Dr. Rekha Pawar", "Godavari Clinic")));
        // Formatted in the device's default locale with the list's own pattern: 10:00 two days
        // ahead renders as the day, the full month name and "10:00 AM".
        String upcoming = DateTimeFormatter.ofPattern("dd MMMM, hh:mm a", Locale.getDefault()).format(LocalDate.now().plusDays(2).atTime(10, 0));
        assertTrue(visibleTexts(rows.getChildAt(1)).containsAll(Arrays.asList("NOT LIVE", upcoming)));

        // a header above the rows shown and a footer below them: a tap still opens the row's token
        ((TokenListAdapter) rows.getAdapter()).insertItem("Today", 0);
        ((TokenListAdapter) rows.getAdapter()).addItem(0);
        // With a header inserted at 0 and a footer appended there are four items; scrolling to the
        // last one and back rebinds the rows so the tap below runs with shifted positions.
        rows.scrollToPosition(3);
        settle();
        rows.scrollToPosition(0);
        settle();
        tap(rows, "Dr. Rekha Pawar");
        Activity status = next();
        // The tapped row must open the token behind it, not the one at its raw adapter position,
        // which is now the header.
        assertEquals(today.get("tokenId").getAsInt(), status.getIntent().getIntExtra("tokenId", 0));
        see(status, "Dr. Rekha Pawar");
    }

    @Test
    public void statusShowsNumberPlaceAndEtaAndRefreshesFromTheServer() {
        // The ETA flag is turned on through Remote Config defaults before the screen opens, so
        // tv_eta is filled.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("eta_enabled", (Object) true));
        int other = signIn("Bala", "7710000002");
        // Joining at 00:00:01 and 00:00:02 puts the other user's token ahead, giving "1 people
        // ahead of you".
        JsonObject first = walkIn(other, 1002, TODAY, "00:00:01");
        int me = signIn("Chitra", "7710000003");
        JsonObject mine = walkIn(me, 1002, TODAY, "00:00:02");

        BookingStatusActivity status = openStatus(mine);
        see(status, mine.get("tokenNumber").getAsString(), "1 people ahead of you");
        // The ETA is a 12-hour clock time such as "10:45 AM".
        assertTrue(text(screen(status), R.id.tv_eta).matches("\\d\\d:\\d\\d [AP]M"));

        // the one ahead is cancelled; a refresh shows no one ahead
        cancel(first, "Not needed");
        // Refreshing through the menu makes the screen fetch again and pick up the cancellation
        // made by the server call.
        shadowOf(status).clickMenuItem(R.id.action_refresh);
        see(status, "No one ahead of you");

        // the details page: the queue, the person booked, no payments made
        ((TabLayout) status.findViewById(R.id.tab_layout_booking_status)).getTabAt(1).select();
        // Settling lets the details fragment attach before fragment() looks for it.
        settle();
        View details = fragment(status, TokenInfoFragment.class).getView();
        assertEquals("Godavari Clinic", text(details, R.id.tv_business_name));
        // The profile row shows the booked name, "U" followed by the user id, as walkIn sent it.
        assertEquals("U" + me, text(details.findViewById(R.id.layout_profiles), R.id.tv_profilename));
        // No payments were made, so the payments card stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.cardview_payments).getVisibility());
    }

    @Test
    public void theClinicCallsTokensInTheOrderTheStatusCountsThem() {
        int other = signIn("Esha", "7710000013");
        int me = signIn("Farid", "7710000014");
        // token 1 is for 09:15, token 2 for 09:00
        JsonObject mine = walkIn(me, 601, TODAY, "09:15:00");
        JsonObject earlier = walkIn(other, 601, TODAY, "09:00:00");
        BookingStatusActivity status = openStatus(mine);
        see(status, "1 people ahead of you");

        // callNext answers the 09:00 token first even though it was booked second, so the server
        // calls by join time, the same order the status count uses.
        assertEquals(earlier.get("tokenId"), server.bookings.callNext(601).get("tokenId"));
        shadowOf(status).clickMenuItem(R.id.action_refresh);
        see(status, "No one ahead of you");
    }

    @Test
    public void cancellingFromTheLiveListMarksItCancelledAndTheListDropsIt() {
        int me = signIn("Deepa", "7710000004");
        JsonObject token = scheduled(me, 1002, 41, DAY_AFTER, "10:00:00");
        MainActivity main = main();
        selectTab(main, 1);
        RecyclerView rows = list(fragment(main, LiveTokensFragment.class));
        // Only the day-after token exists, so exactly one row must appear before tapping.
        waitFor(() -> rows.getChildCount() == 1);
        tap(rows, "Dr. Rekha Pawar");
        Activity status = next();
        see(status, "Dr. Rekha Pawar");

        // key_type tells the reason screen whether it cancels (1) or reschedules (2, asserted in
        // the rescheduling test).
        status.findViewById(R.id.btn_cancel).performClick();
        Activity reason = next();
        assertEquals(1, reason.getIntent().getIntExtra("key_type", 0));
        // two days ahead, before the 4-hour threshold: free, and the limit of the Free tier
        assertTrue(text(screen(reason), R.id.tv_cancel_policy_details).matches("Free cancellation until .*\\. Cancellation limit: 2\\."));
        // The first reason becomes the token's tokenMetadata, checked as "My plans changed" below.
        reason.findViewById(R.id.radio_btn_1).performClick();
        reason.findViewById(R.id.btn_cancel).performClick();
        // The result is read from the reason screen, so it must have finished and set it before
        // returnResult runs.
        waitFor(reason::isFinishing);

        returnResult(status, reason);
        see(status, "Booking cancelled");
        JsonObject held = status(token);
        assertEquals("T_CANCEL", held.get("statusType").getAsString());
        assertEquals("My plans changed", held.get("tokenMetadata").getAsString());
        // A free cancellation made before the threshold leaves currentCancellations at 0.
        assertEquals(0, held.get("currentCancellations").getAsInt());

        // The status screen's result is passed on to MainActivity, whose live list then drops the
        // cancelled token and shows the empty text.
        returnResult(main, status);
        see(main, "You have no live bookings.");
        assertEquals("0", liveCount(main));
    }

    @Test
    public void reschedulingAsksAReasonThenASlotAndTheServerMovesTheToken() {
        int me = signIn("Esha", "7710000005");
        // Slot 42 is booked at 11:30, the same time pickTodaysSlot later chooses on today's date.
        JsonObject token = scheduled(me, 1002, 42, DAY_AFTER, "11:30:00");
        BookingStatusActivity status = openStatus(token);
        see(status, "Dr. Rekha Pawar");

        status.findViewById(R.id.btn_reschedule).performClick();
        Activity reason = next();
        assertEquals(2, reason.getIntent().getIntExtra("key_type", 0));
        // The second reason is chosen here, while the cancel test uses the first.
        reason.findViewById(R.id.radio_btn_2).performClick();
        reason.findViewById(R.id.btn_cancel).performClick();
        returnResult(status, reason);
        pickTodaysSlot(status);

        // After the move the status screen shows the new date and time in its own pattern, for
        // example today at "11:30 AM".
        see(status, DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(LocalDate.now().atTime(11, 30)));
        assertEquals("Your booking is rescheduled", ShadowToast.getTextOfLatestToast());
        JsonObject moved = status(token);
        assertEquals(TODAY, moved.get("joinDate").getAsString());
        // The server stores the chosen slot group as a time range, so the move changed both the
        // date and the group.
        assertEquals("11:30:00 - 13:00:00", moved.get("timeSlotGroup").getAsString());
    }

    @Test
    public void aCountedRescheduleThatReachesTheLimitOffersTheUpgrade() {
        int me = signIn("Mala", "7710000015");
        // A cancellation made through the API uses up one of the two allowed, so the reschedule
        // below reaches the limit.
        cancel(walkIn(me, 1002, TODAY, null), "First");
        BookingStatusActivity status = openStatus(walkIn(me, 1002, TODAY, null));
        see(status, "Dr. Rekha Pawar");
        status.findViewById(R.id.btn_reschedule).performClick();
        Activity reason = next();
        reason.findViewById(R.id.radio_btn_2).performClick();
        reason.findViewById(R.id.btn_cancel).performClick();
        returnResult(status, reason);
        // Being counted, the reschedule first shows a confirmation popup whose footer continues to
        // the slot screen.
        popup(status, "pre_reschedule_popup_dialog").findViewById(R.id.layout_footer).performClick();
        pickTodaysSlot(status);

        // After the counted reschedule the follow-up popup's footer offers the upgrade, and
        // tapping it starts a screen for the cancellation-limit feature.
        View dialog = popup(status, "post_reschedule_popup_dialog");
        assertEquals(status.getString(R.string.upgrade_now), text(dialog, R.id.tv_footer));
        dialog.findViewById(R.id.layout_footer).performClick();
        assertEquals("CANCELLATION_LIMIT_FEATURE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("feature_identifier"));
    }

    /** On the slot screen the status screen opened: today's 11:30 slot, handed back to the status screen. */
    private void pickTodaysSlot(BookingStatusActivity status) {
        // The status screen opened the slot picker for a result, so it is taken from the queue of
        // started activities.
        Activity slots = next();
        assertTrue(slots instanceof TimeSlotsActivity);
        see(slots, "Morning");
        // Tapping the "Morning" group reveals its slots; the 11:30 slot is tapped after it
        // appears.
        tap(screen(slots), "Morning");
        see(slots, "11:30 AM - 01:00 PM");
        tap(screen(slots), "11:30 AM - 01:00 PM");
        returnResult(status, slots);
    }

    @Test
    public void historyTabListsPastTokensAndOpensOneWithItsStatus() {
        int me = signIn("Farah", "7710000006");
        JsonObject token = scheduled(me, 701, 22, DAY_AFTER, "11:00:00");
        // Cancelling through the API before MainActivity starts makes the token past history when
        // the tab loads.
        cancel(token, "Travelling");

        MainActivity main = main();
        selectTab(main, 3);
        RecyclerView rows = list(fragment(main, HistoryFragment.class));
        waitFor(() -> rows.getChildCount() == 1);
        List<String> row = visibleTexts(rows.getChildAt(0));
        // A past token's row has no "NOT LIVE" label, unlike an upcoming row on the live tab.
        assertTrue(row.toString(), row.containsAll(Arrays.asList("Token " + token.get("tokenNumber"), "Dr. Priya Menon")) && !row.contains("NOT LIVE"));

        tap(rows, "Dr. Priya Menon");
        BookingStatusActivity status = (BookingStatusActivity) next();
        // Opening from history sets isHistoryToken true, the opposite of openStatus.
        assertTrue(status.getIntent().getBooleanExtra("isHistoryToken", false));
        see(status, "Booking cancelled");
    }

    @Test
    public void notificationsListTheMessagesTheServerSentForTheToken() {
        int me = signIn("Gita", "7710000007");
        JsonObject token = scheduled(me, 1002, 41, LocalDate.now().plusDays(3).toString(), "10:00:00");
        // Moving the token through the API from three to four days ahead adds a second server
        // message, so the screen has two notifications.
        call("POST", "/appointment/reschedule", json("tokenId", token.get("tokenId").getAsInt(), "queueId", 1002,
                "joinDate", LocalDate.now().plusDays(4).toString(), "joinTime", "11:30:00", "reason", "Busy"));
        BookingStatusActivity status = openStatus(token);

        shadowOf(status).clickMenuItem(R.id.action_notifications);
        Activity notifications = next();
        // The reschedule message writes the date in ISO form and the time as hh:mm, and gives the
        // token number as stored after the move.
        see(notifications, "Booking confirmed", "Booking rescheduled", "Your booking is now token " + status(token).get("tokenNumber")
                + " for Dr. Rekha Pawar at Godavari Clinic on " + LocalDate.now().plusDays(4) + " at 11:30.");
        assertEquals(2, ((RecyclerView) notifications.findViewById(R.id.recycler_view_notifications)).getAdapter().getItemCount());
    }

    @Test
    public void scanningTheQueuesQrCodeChecksTodaysTokenIn() {
        int me = signIn("Hema", "7710000008");
        JsonObject token = scheduled(me, 701, 23, TODAY, "14:00:00");
        MainActivity main = main();

        // The scanned text begins with the queue id, here 701, which matches today's booking in
        // that queue.
        scan(main, "701,desk-1");
        Activity status = opened();
        assertTrue(status instanceof BookingStatusActivity);
        assertEquals(token.get("tokenId").getAsInt(), status.getIntent().getIntExtra("tokenId", 0));
        // Check-in is confirmed by a toast once the server's answer arrives.
        waitFor(() -> "You have been marked present".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("T_PRESENT", status(token).get("statusType").getAsString());
        // The QR check-in is recorded on the token with channel id 6.
        assertEquals(6, status(token).get("channelId").getAsInt());
        // The count may show either "No one ahead of you" or a number of people, so only the
        // common ending is required.
        waitFor(() -> visibleTexts(screen(status)).stream().anyMatch(t -> t.endsWith("ahead of you")));
    }

    /** FAB → Scan QR code → the scanner answers with the code, as its result intent. */
    private void scan(MainActivity main, String code) {
        // The FAB opens a list dialog; item 1 (position and id both 1) is the scan option.
        main.findViewById(R.id.fab).performClick();
        settle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        settle();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The scan is asked of the ZXing embedded CaptureActivity, and its answer is delivered
        // back under the SCAN_RESULT extra.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    // ---- rules and branches

    @Test
    public void policyTextFollowsLimitAndThresholdAndTheServerRefusesPastTheLimit() {
        int me = signIn("Indu", "7710000009");
        // within the threshold (booked for now), each cancellation counts against the Free tier's 2
        JsonObject a = walkIn(me, 1002, TODAY, null);
        // Booked for now, the token is already inside the threshold, so the first cancellation
        // counts.
        BookingStatusActivity status = openStatus(a);
        Activity screen = cancelWithFirstReason(status);
        // Both the screen text and the pre-cancel popup state the count ahead of confirming.
        assertEquals("This will be cancellation 1 of 2.", text(screen(screen), R.id.tv_cancel_policy_details));
        View dialog = popup(screen, "pre_cancel_popup_dialog");
        assertEquals("This will be cancellation 1 of 2.", text(dialog, R.id.tv_pre_cancel_popup_msg));
        // The popup after the first counted cancellation reports one left.
        dialog = confirmCancel(status, screen);
        assertEquals("That was your first cancellation. Cancellations left: 1", text(dialog, R.id.tv_title_post_cancel_4));
        assertEquals("T_CANCEL", status(a).get("statusType").getAsString());

        // the second reaches the limit: the popup after it offers the upgrade
        status = openStatus(walkIn(me, 1002, TODAY, null));
        // The second counted cancellation reaches the Free tier's 2, so its follow-up popup's
        // footer offers the upgrade instead.
        dialog = confirmCancel(status, cancelWithFirstReason(status));
        assertEquals(status.getString(R.string.upgrade_now), text(dialog, R.id.tv_footer));
        dialog.findViewById(R.id.layout_footer).performClick();
        assertEquals("CANCELLATION_LIMIT_FEATURE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("feature_identifier"));
        // A third token shows both counted cancellations on the server before its cancel screen
        // opens.
        JsonObject c = walkIn(me, 1002, TODAY, null);
        assertEquals(2, status(c).get("currentCancellations").getAsInt());
        // With no cancellations left, the policy text says so, and the pre-cancel popup states the
        // limit.
        Activity last = cancelScreen(c);
        assertEquals("You have used all your cancellations.", text(screen(last), R.id.tv_cancel_policy_details));
        last.findViewById(R.id.radio_btn_2).performClick();
        last.findViewById(R.id.btn_cancel).performClick();
        dialog = popup(last, "pre_cancel_popup_dialog");
        assertEquals("You have reached your cancellation limit.", text(dialog, R.id.tv_pre_cancel_popup_msg));
        // Pressing on past the limit makes the server refuse: an alert appears, the screen stays
        // open and the token stays T_CREATE.
        dialog.findViewById(R.id.layout_footer).performClick();
        alert("You have reached your cancellation limit. Upgrade");
        assertFalse(last.isFinishing());
        assertEquals("T_CREATE", status(c).get("statusType").getAsString());
    }

    @Test
    public void cancellingNeedsAReasonAndOtherNeedsText() {
        int me = signIn("Jaya", "7710000010");
        // Three days ahead keeps this token free to cancel, so only the reason checks stand in the
        // way.
        JsonObject token = scheduled(me, 1002, 42, LocalDate.now().plusDays(3).toString(), "11:30:00");
        Activity screen = cancelScreen(token);

        // Pressing cancel with no reason chosen only shows a toast.
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals("Please select a reason", ShadowToast.getTextOfLatestToast());

        // The third reason ("other") reveals the text field; pressing cancel with it empty raises
        // an alert instead of cancelling.
        screen.findViewById(R.id.radio_btn_3).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_other_reason).getVisibility());
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals("Please tell us why you are cancelling", alert("Please tell us why"));
        assertFalse(screen.isFinishing());
        // Neither refusal reaches the server, so the token is still T_CREATE.
        assertEquals("T_CREATE", status(token).get("statusType").getAsString());
    }

    @Test
    public void historyWithNoPastTokensShowsTheEmptyState() {
        signIn("Kala", "7710000011");
        MainActivity main = main();
        selectTab(main, 3);
        // A signed-in user with no past tokens gets both the empty-state title and its message.
        see(main, "No tokens", "You have no past bookings.");
    }

    @Test
    public void aQrCodeOfAQueueWithoutTodaysTokenOpensItsProfile() {
        int me = signIn("Lata", "7710000012");
        // The user's only token today is in queue 701, so scanning queue 201 finds no token to
        // check in.
        scheduled(me, 701, 24, TODAY, "15:00:00");
        MainActivity main = main();

        scan(main, "201,desk-2");
        Activity profile = opened();
        assertTrue(profile instanceof BusinessProfileActivity);
        // The profile opens for the scanned queue id, taken from the text before the comma.
        assertEquals(201, profile.getIntent().getIntExtra("queueId", 0));

        // Text that is not a queue code gives a toast and starts nothing.
        scan(main, "not-a-queue");
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Cancels directly on the server with cancelCode and channelId 0, bypassing the screens so a
     * test can set up prior cancellations or history.
     */
    private static void cancel(JsonObject token, String reason) {
        call("PUT", "/appointment/status", json("statusType", "T_CANCEL", "queueId", token.get("queueId").getAsInt(),
                "tokenId", token.get("tokenId").getAsInt(), "reason", reason, "cancelCode", 0, "channelId", 0));
    }

    /** The cancel screen with the intent BookingStatusActivity builds: the token's live status as JSON. */
    private Activity cancelScreen(JsonObject token) {
        // Mirrors the status screen's intent: key_type 1 for cancel and the token's server status
        // as a JSON string under "token".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingCancelRescheduleActivity.class);
        intent.putExtra("key_type", 1);
        intent.putExtra("token", status(token).toString());
        return launch(BookingCancelRescheduleActivity.class, intent);
    }

    /** Cancel on the status screen, then the first reason on the cancel screen; answers the cancel screen. */
    private Activity cancelWithFirstReason(BookingStatusActivity status) {
        // Waiting for the clinic name ensures the status data has loaded before cancel is pressed.
        see(status, "Dr. Rekha Pawar");
        status.findViewById(R.id.btn_cancel).performClick();
        Activity screen = next();
        screen.findViewById(R.id.radio_btn_1).performClick();
        screen.findViewById(R.id.btn_cancel).performClick();
        return screen;
    }

    /** Confirms the counted cancellation's popup; answers the popup the status screen shows after it. */
    private View confirmCancel(BookingStatusActivity status, Activity screen) {
        // The pre-cancel popup's footer confirms; the cancel screen then finishes and its result
        // goes to the status screen, which shows the follow-up popup.
        popup(screen, "pre_cancel_popup_dialog").findViewById(R.id.layout_footer).performClick();
        waitFor(screen::isFinishing);
        returnResult(status, screen);
        return popup(status, "post_cancel_popup_dialog");
    }

    private View popup(Activity screen, String tag) {
        // Settling first lets the dialog fragment be added; it is looked up by tag in the
        // framework fragment manager, not the support one.
        settle();
        return screen.getFragmentManager().findFragmentByTag(tag).getView();
    }
}
