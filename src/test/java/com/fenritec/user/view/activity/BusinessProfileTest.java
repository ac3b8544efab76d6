/*
 * Drives the business profile screen and the booking flows it starts (timings, badges, bookmarks,
 * the live feed, walk-in and scheduled tokens, family members, full slots and slots held for
 * payment) against the shared test server. Device actions go through real activities launched
 * under Robolectric. Other patients' requests go straight to the server over HTTP through call(),
 * using the endpoint in the api endpoint system property. answer() passes a finished screen's
 * result back to the screen that started it, which is how the slot picker, the payment screen and
 * the profile are chained.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.ProfileMember;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BusinessProfileTest extends AppTest {

    /**
     * Static, so mobile numbers stay distinct across test methods; user() and signIn() both draw
     * on it.
     */
    private static int mobiles = 0;

    @Before
    public void pointPusherAtTheServer() {
        // Set only when unset, so a host given from outside is kept; otherwise the feed server's
        // own host is used.
        if (System.getProperty("fenritec.pusher.host") == null) System.setProperty("fenritec.pusher.host", server.feed.pusherHost());
    }

    /** Another device's request to the server, as the app sends it. */
    private static JsonObject call(String method, String path, JsonObject body) throws Exception {
        // The path is appended to the endpoint as is, so the endpoint must end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fenritec.api.endpoint") + path).openConnection();
        c.setRequestMethod(method);
        // Every call carries the same fixed Basic Authorization header.
        c.setRequestProperty("Authorization", "Basic dXNlcjpwYXNz");
        // GET calls pass null and send no body; setDoOutput must come before getOutputStream.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so such a reply fails the
        // test; refusals the tests expect come back as JSON with success false.
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        return o;
    }

    private static String today() {
        return java.time.LocalDate.now().toString();
    }

    /** A user the server knows, with a number of this test class's own; answers the user id. */
    private static int user(String name, int cityId) {
        // Registers the user on the server only; the device's signed-in user is left as it was.
        return server.signedIn(name, mobile(), cityId).getAsJsonObject("user").get("userId").getAsInt();
    }

    private static String mobile() {
        // 77100 followed by the counter in five digits; post-increment, so the first number ends
        // in 00000, and past 99,999 the number gains a digit.
        return String.format("77100%05d", mobiles++);
    }

    /** A new verified user, signed in on the device as a login stores it; answers the user id. */
    private int signIn(String name) {
        Login login = signIn(name, mobile(), 1);
        return login.getUser().getUserId();
    }

    private BusinessProfileActivity openProfile(int queueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessProfileActivity.class);
        intent.putExtra("queueId", queueId);
        return launch(BusinessProfileActivity.class, intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Join: the time-slot screen the profile starts, with its first group opened. */
    private TimeSlotsActivity openSlots(BusinessProfileActivity profile) {
        // Join opens TimeSlotsActivity; its first child is the first group header, which is
        // clicked to open it, so the slot rows follow from child 1.
        profile.findViewById(R.id.btn_join).performClick();
        TimeSlotsActivity slots = (TimeSlotsActivity) next();
        ((RecyclerView) slots.findViewById(R.id.recycler_view_time_groups)).getChildAt(0).performClick();
        settle();
        return slots;
    }

    private static View slotRow(TimeSlotsActivity slots, int index) {
        // Slot index 0 is child 1, just after the open group's header; getChildAt counts only
        // laid-out rows.
        return ((RecyclerView) slots.findViewById(R.id.recycler_view_time_groups)).getChildAt(1 + index);
    }

    /** Hands the callee's result back to the caller, as Android does when it finishes. */
    private void answer(Activity caller, Activity callee) {
        // The callee's own intent identifies the request, and its result code and data are handed
        // to the caller as the framework would on finish.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        settle();
    }

    /** Adds a family member on the server, and the members list as the app's start stores it. */
    private void addMember(int userId, String name) throws Exception {
        call("POST", "user/member", json("userId", userId, "name", name));
        // The list is read back and saved, so the member picker offers it: there index 0 is the
        // holder and index 1 the first saved member, as the booking tests check.
        UserStore.saveGroupMembers(prefs(), new Gson().fromJson(call("GET", "user/member?userId=" + userId, null).get("status"),
                new TypeToken<ArrayList<ProfileMember>>() {}.getType()));
    }

    /** Books the member at the index of the member picker the profile shows. */
    private void bookFor(int index) {
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the row first, then confirms with the positive button.
        choose.getListView().performItemClick(null, index, index);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void profileShowsDetailsOpenTimingsBadgeAlertsAndSharesAndHelps() {
        signIn("Kiran");
        BusinessProfileActivity profile = openProfile(101);

        assertEquals("Sai Family Clinic", profile.getTitle().toString());
        assertEquals("Dr. Meera Joshi", text(profile, R.id.tv_queue_name));
        assertEquals("General Physician", text(profile, R.id.tv_queue_tags));
        assertEquals("Kothrud", text(profile, R.id.tv_location));
        // open every day from 10 AM
        assertTrue(text(profile, R.id.tv_timings), text(profile, R.id.tv_timings).startsWith("Open now: 10:00 AM - "));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.img_fenritec_certified).getVisibility());
        assertEquals("Join queue", text(profile, R.id.tv_join));
        // The queue's note arrives as a dialog already open when the profile loads.
        assertEquals("Doctor will be 30 minutes late today", dialogMessage());

        // Share starts a chooser that wraps a plain-text SEND intent.
        shadowOf(profile).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        shadowOf(profile).clickMenuItem(R.id.action_help);
        // Help has to set up the chat helper.
        assertTrue(new FreshchatHelper(profile).isInitialized());
    }

    @Test
    public void closedQueueShowsClosedAndAnInactiveOneCannotBeJoined() {
        // by day of the week, a queue with no hours that day
        int[] closedOn = {0, 402, 402, 901, 1201, 402, 1201, 402};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is filler: on a Tuesday
        // (3) queue 901 is opened.
        BusinessProfileActivity closed = openProfile(closedOn[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]);
        assertEquals("Closed", text(closed, R.id.tv_timings));

        // An inactive queue hides Join and the pager and shows the inactive text without the "Oh
        // snap!" message.
        BusinessProfileActivity inactive = openProfile(501);
        assertEquals(View.VISIBLE, inactive.findViewById(R.id.layout_queue_inactive).getVisibility());
        assertEquals(View.GONE, inactive.findViewById(R.id.btn_join).getVisibility());
        assertEquals(View.GONE, inactive.findViewById(R.id.viewpager).getVisibility());
        List<String> seen = visibleTexts(inactive.getWindow().getDecorView());
        assertTrue(seen.contains(inactive.getString(R.string.profile_queue_inactive)));
        assertFalse(seen.contains("Oh snap!"));
    }

    @Test
    public void bookmarkedQueueShowsInTheHomeList() throws Exception {
        int userId = signIn("Meena");
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        BusinessProfileActivity profile = openProfile(402);
        assertTrue(profile.findViewById(R.id.action_bookmark).isShown());
        shadowOf(profile).clickMenuItem(R.id.action_bookmark);
        settle();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        // Reads the bookmark back from the server, not just from the toast.
        JsonObject bookmarks = call("GET", "user/favorite?userId=" + userId, null);
        assertEquals("Dr. Sameer Patil (ENT)", bookmarks.getAsJsonArray("status").get(0).getAsJsonObject().get("queueName").getAsString());

        launch(SplashActivity.class);
        Activity main = next();
        settle();
        RecyclerView home = main.findViewById(R.id.recycler_view_business_list);
        // the user scrolls down the home list until the bookmark shows
        waitFor(() -> {
            // Scrolls 100 pixels on each try, and stops once the bookmarked queue's name is in
            // view.
            home.scrollBy(0, 100);
            return visibleTexts(home).contains("Dr. Sameer Patil (ENT)");
        });
    }

    @Test
    public void liveFeedShowsTheDaysItemsAndNewOnesAsTheServerPublishesThem() throws Exception {
        signIn("Leela");
        // A token is called before the screen opens, so the day's feed already has items.
        server.bookings.callNext(401);
        BusinessProfileActivity profile = openProfile(401);
        RecyclerView feed = profile.findViewById(R.id.recycler_view);
        // the day's items, newest first: the start is the oldest of them
        waitFor(() -> {
            feed.scrollBy(0, 100);
            return visibleTexts(feed).contains("Dr. Kavita Rao (Skin) has started the queue");
        });
        // Back to the top, where new items are expected to appear.
        feed.scrollToPosition(0);
        // Waits for the screen's subscription before anything is published, so the event cannot
        // come before it is listening.
        waitFor(() -> server.feed.hasSubscribers(401));

        // another patient books, and the clinic calls the next token
        call("PUT", "appointment/create", json("tokenQueueId", 401, "tokenUserId", user("Asha", 1), "userName", "Asha",
                "userMobile", "7720000001", "joinDate", today()));
        // The count before the event, compared after the event has arrived but before the main
        // thread runs it.
        int shown = feed.getAdapter().getItemCount();
        // Drains the main looper, so the only task pending after this is the one the feed event
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        String served = "Token " + server.bookings.callNext(401).get("tokenNumber").getAsInt() + " is being served";
        // the event comes on the feed client's thread: the list changes only when the screen's thread takes it
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        assertEquals(shown, feed.getAdapter().getItemCount());
        waitFor(() -> visibleTexts(feed).contains(served));
        assertEquals(served, visibleTexts(feed).get(0));
        // the user is away for half a minute: back on the feed, its time label moves on
        assertEquals(profile.getString(R.string.last_updated_few_secs), text(profile, R.id.tv_last_updated));
        // 30000 ms is 30 seconds, the number the label's format receives.
        away(profile, 30000);
        assertEquals(profile.getString(R.string.last_updated_secs, 30), text(profile, R.id.tv_last_updated));

        ((TabLayout) profile.findViewById(R.id.layout_tabs)).getTabAt(1).select();
        settle();
        assertEquals("9 FC Road, Deccan, Pune", text(profile, R.id.tv_business_address));
    }

    @Test
    public void walkInTokenForAFamilyMemberShowsItsNumberPlaceAndName() throws Exception {
        int userId = signIn("Ravi");
        addMember(userId, "Ishaan");
        // One token is called first, so the queue has moved before this booking.
        server.bookings.callNext(101);
        BusinessProfileActivity profile = openProfile(101);

        TimeSlotsActivity slots = openSlots(profile);
        // today's first session
        assertTrue(((TextView) slotRow(slots, 0).findViewById(R.id.text_view_title)).getText().toString().startsWith("10:00 AM - "));
        slotRow(slots, 0).performClick();
        // The picked slot goes back to the profile, which then shows the member picker.
        answer(profile, slots);
        // Index 1 books for the first family member, not the holder.
        bookFor(1);

        Activity status = next();
        assertTrue(status instanceof BookingStatusActivity);
        List<JsonObject> mine = server.bookings.tokensOf(userId);
        // The newest token of the user is the last one in the list.
        JsonObject token = mine.get(mine.size() - 1);
        assertEquals(UserStore.getGroupMembers(prefs()).get(0).getGroupId().intValue(), token.get("tokenUserGroupId").getAsInt());
        assertEquals("10:00:00", token.get("joinTime").getAsString());
        // Asked from the server, so the screen's text can be checked whatever the queue holds: 2
        // ahead gives "2 people ahead of you".
        int ahead = call("GET", "user/appointment/status?tokenId=" + token.get("tokenId") + "&queueId=101", null)
                .getAsJsonObject("status").get("peopleAheadOfYou").getAsInt();
        assertEquals(token.get("tokenNumber").getAsString(), text(status, R.id.tv_token_number));
        assertEquals(ahead == 0 ? "No one ahead of you" : ahead + " people ahead of you", text(status, R.id.tv_queue_status));
        // the details page names the member
        ((TabLayout) status.findViewById(R.id.tab_layout_booking_status)).getTabAt(1).select();
        settle();
        assertEquals("Ishaan", ((TextView) status.findViewById(R.id.layout_profiles).findViewById(R.id.tv_profilename)).getText().toString());
    }

    @Test
    public void scheduledTokenBooksThePickedSlot() {
        int userId = signIn("Gauri");
        // A scheduled queue reads "Book appointment" on its button.
        BusinessProfileActivity profile = openProfile(1002);
        assertEquals("Book appointment", text(profile, R.id.tv_join));

        TimeSlotsActivity slots = openSlots(profile);
        // The second slot, index 1, runs 11:30 AM to 01:00 PM and carries slot id 42.
        assertEquals("11:30 AM - 01:00 PM", ((TextView) slotRow(slots, 1).findViewById(R.id.text_view_title)).getText().toString());
        slotRow(slots, 1).performClick();
        answer(profile, slots);

        // With no family members stored, no picker appears and the booking is made at once.
        assertEquals("Token booked", ShadowToast.getTextOfLatestToast());
        JsonObject token = server.bookings.tokensOf(userId).get(0);
        assertEquals(42, token.get("slotId").getAsInt());
        assertEquals("11:30:00", token.get("joinTime").getAsString());
    }

    @Test
    public void aFamilyMemberAndTheHolderEachBookTheSameScheduledQueueThatDay() throws Exception {
        int userId = signIn("Gauri");
        addMember(userId, "Ishaan");
        BusinessProfileActivity profile = openProfile(201);
        TimeSlotsActivity slots = openSlots(profile);
        slotRow(slots, 0).performClick();
        // The same slot result is handed back twice: first booking the member (index 1), then the
        // holder (index 0).
        answer(profile, slots);
        bookFor(1);
        answer(profile, slots);
        bookFor(0);

        List<JsonObject> tokens = server.bookings.tokensOf(userId);
        assertEquals(2, tokens.size());
        assertEquals("Ishaan", tokens.get(0).get("userGroupName").getAsString());
        // The holder's own token has no member name.
        assertFalse(tokens.get(1).has("userGroupName"));
    }

    @Test
    public void fullSlotIsStruckThroughAndCannotBePicked() throws Exception {
        // other patients fill the 10 AM slot (two places) until the server refuses
        JsonObject answer = null;
        // answer starts null, so the first call always runs; the loop stops at the first refusal
        // or after three tries.
        for (int i = 0; i < 3 && (answer == null || answer.get("success").getAsBoolean()); i++) {
            answer = call("POST", "schedule/appointment", json("queueId", 701, "userId", user("P" + i, 2), "slotId", 21,
                    "joinDate", today(), "joinTime", "10:00:00"));
        }
        // If all three calls succeed, answer has no "error" object and this line throws
        // NullPointerException.
        assertEquals(362, answer.getAsJsonObject("error").get("code").getAsInt());
        signIn("Nikhil");
        TimeSlotsActivity slots = openSlots(openProfile(701));
        View full = slotRow(slots, 0);
        assertEquals("Full", ((TextView) full.findViewById(R.id.text_view_slots_count)).getText().toString());
        // The full slot's button is disabled, and clicking the row does not finish the screen.
        assertFalse(full.findViewById(R.id.button_join).isEnabled());
        full.performClick();
        assertFalse(slots.isFinishing());
        assertEquals("Slots available", ((TextView) slotRow(slots, 1).findViewById(R.id.text_view_slots_count)).getText().toString());

        // Morning folds and Afternoon opens in the rows it left: its open slots look open
        RecyclerView groups = (RecyclerView) slots.findViewById(R.id.recycler_view_time_groups);
        // Folds the Morning group, after which child 1 is the Afternoon header, opened next.
        groups.getChildAt(0).performClick();
        settle();
        groups.getChildAt(1).performClick();
        settle();
        // Rows 1 and 2, Afternoon's first two slots, keep the normal text colour and show their
        // progress bar.
        for (int i = 1; i <= 2; i++) {
            assertEquals(slots.getResources().getColor(R.color.davy_grey), ((TextView) slotRow(slots, i).findViewById(R.id.text_view_title)).getCurrentTextColor());
            assertEquals(View.VISIBLE, slotRow(slots, i).findViewById(R.id.progressBar_slots).getVisibility());
        }
    }

    @Test
    public void forcePaymentHoldsTheSlotAndReleasesItWhenNotPaidOrCancelled() {
        int userId = signIn("Sunita");
        BusinessProfileActivity profile = openProfile(301);
        TimeSlotsActivity slots = openSlots(profile);
        // The third slot of queue 301, which asks for payment first.
        slotRow(slots, 2).performClick();
        answer(profile, slots);

        // Holds are keyed "userId:queueId": user 12 holding at queue 301 is "12:301".
        assertTrue(server.bookings.holds.containsKey(userId + ":301"));
        AlertDialog held = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your slot is held for a short time only. Please pay to confirm it.", dialogMessage());
        held.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Activity payment = next();
        assertTrue(payment instanceof PaymentChargesActivityV2);
        // payment_flow 1 marks the payment as the one holding the slot.
        assertEquals(1, payment.getIntent().getIntExtra("payment_flow", 0));
        // unpaid: the user leaves the payment screen
        payment.onBackPressed();
        // Returning without payment releases the hold on the server.
        answer(profile, payment);
        assertFalse(server.bookings.holds.containsKey(userId + ":301"));

        // the same slot again, and Cancel
        answer(profile, slots);
        // Replaying the same slot result holds the slot again.
        assertTrue(server.bookings.holds.containsKey(userId + ":301"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(server.bookings.holds.containsKey(userId + ":301"));
    }

    @Test
    public void aTokenAnsweredForSomeoneElseIsNotShown() throws Exception {
        signIn("Omkar");
        BusinessProfileActivity profile = openProfile(101);
        TimeSlotsActivity slots = openSlots(profile);
        slotRow(slots, 0).performClick();
        // Port 0 lets the system choose a free port on the loopback address; every path answers
        // success with a token that names user 1 as its holder.
        HttpServer wrong = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        wrong.createContext("/", exchange -> {
            byte[] answer = "{\"success\": true, \"status\": {\"tokenId\": 9, \"tokenQueueId\": 101, \"tokenUser\": 1}}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        wrong.start();
        String endpoint = System.getProperty("fenritec.api.endpoint");
        // Swapped only around answer(), so only the booking request goes to this server; the
        // finally block restores the endpoint and stops the server even if answer throws.
        System.setProperty("fenritec.api.endpoint", "http://127.0.0.1:" + wrong.getAddress().getPort() + "/v1/");
        try {
            answer(profile, slots);
        } finally {
            System.setProperty("fenritec.api.endpoint", endpoint);
            wrong.stop(0);
        }
        // The app refuses that token: it shows this message and starts no further screen.
        assertEquals("A token can not be booked right now.", dialogMessage());
        assertNull(next());
    }
}
