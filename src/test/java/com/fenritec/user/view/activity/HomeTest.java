/*
 * Drives the app's main screen under Robolectric against the shared test server, covering city
 * choice, location detection, the business list, search, filters, queue Wi-Fi, suggestions and
 * start-up checks. Helpers set up state from two sides: signIn writes a login session straight
 * into preferences, while api and book change server data over HTTP as a second client would. Each
 * test usually seeds the server, launches MainActivity and then waits with listShows or waitFor
 * before asserting, because the list fills in asynchronously. Other helpers such as pick, tap,
 * deliverResult and answerLocationPermission stand in for the user's taps and for Android's own
 * screens.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.auth.UserRepository;
import com.fenritec.user.services.FetchAddressIntentService;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.HomeFragment;
import com.fenritec.user.vo.City;
import com.fenritec.user.vo.Login;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The home tab's jobs: city, location, the business list, search, filters, queue Wi-Fi and suggestions. */
@Config(qualifiers = "h1600dp")
public class HomeTest extends AppTest {

    /** The device's geocoder: answers every position with the address a test gives. */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        /**
         * Static so a test can set it before the app builds its Geocoder, whichever instance the
         * app creates; the empty default means no address is found.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Reports a geocoder as available, so callers that check isPresent before looking up go on
         * to call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and max, so every fix yields the same list, even one longer than
         * max.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    /**
     * Robolectric's application, whose shadow records started activities and services, granted
     * permissions and registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores the login answer for a new verified user, as a login does; returns the user id. */
    private int signIn(String mobile, String tier) {
        // Written in the same preferences the app reads, since signIn stands for a user who has
        // already finished onboarding.
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        // A null tier takes the server's default sign-in answer; a name such as "Plus" asks for a
        // user on that tier.
        JsonObject answer = tier == null ? server.signedIn("Ravi", mobile, 1) : server.signedIn("Ravi", mobile, 1, tier);
        // Serialised with the server's Gson and parsed back with a plain Gson into Login, so the
        // stored session comes from the same JSON a real login response would carry.
        new UserRepository().storeLoginSession(new Gson().fromJson(server.gson.toJson(answer), Login.class), prefs());
        // Tests need the id for favourite and booking calls, which key on the user id.
        return answer.getAsJsonObject("user").get("userId").getAsInt();
    }

    /** Calls the server as another client would (the clinic's desk, another phone); returns the envelope. */
    private static JsonObject api(String method, String path, String body) {
        try {
            // The path is appended to the server endpoint as given, so callers pass it without a
            // leading slash, e.g. "user/favorite".
            HttpURLConnection http = (HttpURLConnection) new URL(server.endpoint() + path).openConnection();
            http.setRequestMethod(method);
            // Every call uses the same fixed Basic credentials, so requests are not tied to the
            // app's stored session.
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("t:t".getBytes()));
            // With a null body nothing is written; setDoOutput must come before getOutputStream or
            // HttpURLConnection refuses to open the stream.
            if (body != null) {
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for an error status, so a failed call reaches the catch below
            // and fails the test.
            try (InputStream in = http.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            // Wrapped in an unchecked exception so the helper can be used inside expressions and
            // lambdas without throws clauses.
            throw new IllegalStateException(e);
        }
    }

    /** Books a token for today; returns its id. */
    private static int book(int userId, String mobile, int queueId) {
        // The JSON is built by concatenation; LocalDate prints as year-month-day, and the new
        // token's id is read from the envelope's status object.
        return api("PUT", "appointment/create", "{\"tokenQueueId\":" + queueId + ",\"tokenUserId\":" + userId
                + ",\"userName\":\"Ravi\",\"userMobile\":\"" + mobile + "\",\"joinDate\":\"" + LocalDate.now() + "\"}")
                .getAsJsonObject("status").get("tokenId").getAsInt();
    }

    /**
     * Picks a city as a tap in the spinner does: the spinner tells its listener once, on layout.
     * (Robolectric's setSelection(int) also calls the listener at once, which a device doesn't.)
     */
    private void pick(Spinner cities, int position) {
        // The settle call lets the pending layout run, which is when the spinner reports the
        // selection; without it the app never sees the change.
        cities.setSelection(position, false);
        settle();
    }

    private static List<String> list(Activity main) {
        // Texts of the rows the RecyclerView has currently laid out, so rows far below the visible
        // area may be missing until scrolled to.
        return visibleTexts(main.findViewById(R.id.recycler_view_business_list));
    }

    /** Waits until the home list shows all the texts. */
    private void listShows(Activity main, String... texts) {
        // containsAll ignores order and extra rows; tests that care about order read list() again
        // and compare indexes.
        waitFor(() -> list(main).containsAll(Arrays.asList(texts)));
    }

    private static View window(Activity activity) {
        // The decor view covers the whole window, toolbar and dialogs drawn in it included, so
        // searches from it find any shown text.
        return activity.getWindow().getDecorView();
    }

    /** Taps the view, or the row holding it, that shows exactly the text. */
    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the query, ignoring case, so
        // "Clinic" would also find every clinic name.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = null;
        // Keeps the first view whose text equals the query exactly, which filters out the partial
        // and case-insensitive matches found above.
        for (View v : found) if (view == null && ((TextView) v).getText().toString().equals(text)) view = v;
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Walks up from the label to the nearest ancestor with a click listener, such as a list
        // row whose label itself is not clickable, and clicks that.
        view.performClick();
    }

    /** Hands the finished screen's result back to the screen that started it, as Android does. */
    private void deliverResult(Activity from, Activity to) {
        ShadowActivity result = shadowOf(from);
        // The original start intent lets the receiving activity's shadow match the request code it
        // used, so onActivityResult gets the result code and data that the finished screen set.
        shadowOf(to).receiveResult(from.getIntent(), result.getResultCode(), result.getResultIntent());
        settle();
    }

    /** The next activity the app asked for, once it has. */
    private Intent nextStarted() {
        // A one-element array, because the lambda below cannot assign a local variable;
        // getNextStartedActivity also removes the intent, so it must be kept on the first hit.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Answers the app's location permission request as Android's permission screen does. */
    private void answerLocationPermission(Activity activity, boolean grant) {
        // Robolectric records a permission request as an activity started for result, so its
        // intent is taken here to answer that request.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granted before the answer is delivered, so a later checkSelfPermission agrees with the
        // result the activity receives.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These extras are what Android's permission screen returns; Activity turns a result
        // carrying them into an onRequestPermissionsResult call.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle();
    }

    private static View latestDialog() {
        // The latest dialog's whole window, for checking its title and message text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void choosingACityReloadsTheListAndSavesTheUsersCity() {
        signIn("9100000001", null);
        Activity main = launch(MainActivity.class);
        listShows(main, "Doctors in Pune", "Sai Family Clinic");

        // Position 2 is a different city from the Pune default, so the reload must swap out the
        // Pune rows entirely.
        pick(main.findViewById(R.id.spinner_city_list), 2);
        listShows(main, "Doctors in Mumbai", "Harbour Health Clinic", "Marine Drive ENT Clinic");
        assertFalse(list(main).contains("Sai Family Clinic"));
        // a fresh login on another phone finds the city saved
        api("POST", "generate/otp", "{\"mobile\":\"9100000001\"}");
        JsonObject login = api("POST", "user/login/verify", "{\"mobile\":\"9100000001\",\"password\":\""
                + server.lastCode("9100000001") + "\"}");
        assertEquals(2, login.getAsJsonObject("status").getAsJsonObject("user").get("userCityId").getAsInt());
    }

    @Test
    @Config(shadows = AreaGeocoder.class)
    public void detectingTheLocationShowsTheAreaAndItsCitysClinics() {
        int userId = signIn("9100000008", null);
        // The bookmark and the booking are for queues in the detected city, so they only show once
        // the app has switched to that city.
        api("POST", "user/favorite", "{\"userId\":" + userId + ",\"queueId\":1001,\"status\":1}");
        book(userId, "9100000008", 1101);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Panchavati, Nashik");
        address.setLocality("Nashik");
        address.setSubLocality("Panchavati");
        AreaGeocoder.addresses = Collections.singletonList(address);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(20.011);
        fix.setLongitude(73.7903);
        // The coordinates matter only as a fix to hand on, since AreaGeocoder answers every
        // position with the address set above.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = launch(MainActivity.class);
        listShows(main, "Doctors in Pune");
        Spinner cities = main.findViewById(R.id.spinner_city_list);
        // Position 0 is the entry that detects the location, which is why choosing it requests the
        // fine location permission.
        pick(cities, 0);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerLocationPermission(main, true);

        // the fix went to the address service, which Android runs
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        // Robolectric doesn't run started services, so the address service is built from the
        // captured intent and its onHandleIntent runs on this thread.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().handleIntent();
        settle();

        assertEquals("Panchavati, Nashik", ((City) cities.getSelectedItem()).getCityName());
        // the bookmark and the visited clinic belong to the detected city, not to its label
        listShows(main, "Doctors in Panchavati, Nashik", "Dr. Sunil Pawar", "Panchavati Dental", "Nashik Skin Clinic");
        assertFalse(list(main).contains("Sai Family Clinic"));
    }

    @Test
    public void deniedLocationKeepsTheSavedCityAndAsksAgain() {
        // No signIn here, so the app starts without a logged-in user and its Pune default list.
        MainActivity main = launch(MainActivity.class);
        listShows(main, "Doctors in Pune");
        Spinner cities = main.findViewById(R.id.spinner_city_list);
        // Picking another city before detection gives the denial something to fall back to: the
        // assertions below expect that city to remain selected.
        pick(cities, 3);
        pick(cities, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        answerLocationPermission(main, false);
        assertTrue(visibleTexts(latestDialog()).contains(main.getString(R.string.location_permission_denied_msg)));
        assertEquals("Nashik", ((City) cities.getSelectedItem()).getCityName());
        listShows(main, "Doctors in Nashik", "Godavari Clinic");
        // Null means no address lookup was started after the denial.
        assertNull(shadowOf(app).getNextStartedService());

        // Android now wants the reason shown first; OK on it asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        pick(cities, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(latestDialog()).contains(main.getString(R.string.location_permission_required)));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // A different request object shows that OK on the rationale dialog made a fresh permission
        // request.
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void theListShowsBookmarksHistoryAndLiveTokensAndOpensABusiness() {
        int userId = signIn("9100000002", null);
        api("POST", "user/favorite", "{\"userId\":" + userId + ",\"queueId\":201,\"status\":1}");
        // The bookmark and the booking are on different queues, so the list must show a bookmark
        // row and a history row, each ahead of the others.
        book(userId, "9100000002", 101);
        MainActivity main = launch(MainActivity.class);
        listShows(main, "Little Steps Child Clinic");
        waitFor(() -> main.findViewById(R.id.ll_live_token_container).isShown());
        List<String> texts = list(main);
        // the bookmarked queue and the last visited clinic first, then the others, each once
        int bookmark = texts.indexOf("Dr. Rohan Kulkarni"), history = texts.indexOf("Sai Family Clinic");
        assertTrue(bookmark >= 0 && bookmark < history && history < texts.indexOf("Little Steps Child Clinic"));
        // The first and last index being equal means the visited clinic is listed once, not again
        // among the other clinics.
        assertEquals(texts.lastIndexOf("Sai Family Clinic"), history);
        assertFalse(texts.contains("Smile Dental Care"));

        // pull to refresh after the bookmark was dropped on another phone
        api("POST", "user/favorite", "{\"userId\":" + userId + ",\"queueId\":201,\"status\":0}");
        SwipeRefreshLayout swipe = main.findViewById(R.id.layout_swipe_refresh);
        // All events share one down time, and each event time grows with y, giving
        // SwipeRefreshLayout a steady drag from y 100 down to 1300 that passes its refresh
        // distance.
        long t = android.os.SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // The h1600dp qualifier on the class keeps the layout tall enough for the drag to stay
        // inside it.
        for (int y = 160; y <= 1300; y += 60) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, 200, 1300, 0));
        assertTrue(swipe.isRefreshing());
        // the spinner's settle animation needs real drawing; at its end the layout calls its listener
        ((SwipeRefreshLayout.OnRefreshListener) homeFragment(main)).onRefresh();
        listShows(main, "Smile Dental Care");
        assertFalse(swipe.isRefreshing());
        assertFalse(list(main).contains("Dr. Rohan Kulkarni"));

        // scrolling to the end asks for page 2; Pune has no more, so the suggest row ends the list
        RecyclerView rows = main.findViewById(R.id.recycler_view_business_list);
        // The first scroll reaches the end of page 1 and starts the page 2 load; after settle the
        // second scroll reaches the new end, where the suggest row is expected.
        rows.scrollBy(0, 3000);
        settle();
        rows.scrollBy(0, 3000);
        listShows(main, main.getString(R.string.suggest_x_business, "Clinic"));
        texts = list(main);
        // Equal first and last indexes mean page 2 did not repeat a page 1 row.
        assertEquals(texts.indexOf("Smile Dental Care"), texts.lastIndexOf("Smile Dental Care"));

        rows.scrollToPosition(0);
        settle();
        // A business with one queue opens its profile directly, with that queue's id as the extra.
        tap(rows, "Little Steps Child Clinic");
        Intent profile = nextStarted();
        assertEquals(BusinessProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(301, profile.getIntExtra("queueId", 0));

        tap(rows, "City Skin and ENT Centre");
        // Only peeks, leaving the intent queued for next() to start the screen it names.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity queues = next();
        assertTrue(queues instanceof MultiQueueActivity);
        assertTrue(visibleTexts(window(queues)).containsAll(Arrays.asList("Dr. Kavita Rao (Skin)", "Dr. Sameer Patil (ENT)")));
        // A business with several queues first lists them; choosing one opens that queue's
        // profile.
        tap(window(queues), "Dr. Sameer Patil (ENT)");
        assertEquals(402, nextStarted().getIntExtra("queueId", 0));
    }

    @Test
    public void aVisitedClinicStaysListedWhenABookmarkKeepsTheHistoryRowOut() {
        int userId = signIn("9100000009", null);
        api("POST", "user/favorite", "{\"userId\":" + userId + ",\"queueId\":201,\"status\":1}");
        // The visited clinic is booked on the bookmarked queue as well as on another queue, so the
        // checks below show which rows survive when one clinic is both bookmark and history.
        book(userId, "9100000009", 201);
        book(userId, "9100000009", 101);
        MainActivity main = launch(MainActivity.class);
        listShows(main, "Dr. Rohan Kulkarni", "Little Steps Child Clinic");
        assertTrue(list(main).contains("Sai Family Clinic"));
    }

    private static HomeFragment homeFragment(MainActivity main) {
        // Scans the support fragments attached to the activity and fails the test if no
        // HomeFragment is among them.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof HomeFragment) return (HomeFragment) f;
        throw new AssertionError("no home fragment");
    }

    @Test
    public void searchSuggestsFromThreeLettersKeepsRecentOnesAndOffersSpecialities() {
        MainActivity main = launch(MainActivity.class);
        listShows(main, "Doctors in Pune");
        main.findViewById(R.id.img_search_icon).performClick();
        Activity search = next();
        // The search screen gets the current city's id; 1 belongs to Pune, the default city shown
        // here.
        assertEquals(1, search.getIntent().getIntExtra("cityId", 0));
        EditText box = search.findViewById(R.id.edit_text_search);
        // two letters are not sent: the server would have found nothing
        box.setText("zz");
        settle();
        // Nothing-found must not appear for two letters, because no query was sent to the server
        // to come back empty.
        assertFalse(visibleTexts(window(search)).contains(search.getString(R.string.nothing_found)));
        box.setText("zzz");
        waitFor(() -> visibleTexts(window(search)).contains(search.getString(R.string.nothing_found)));
        box.setText("dental");
        waitFor(() -> visibleTexts(window(search)).contains("Smile Dental Care"));
        tap(search.findViewById(R.id.recycler_view_results), "Smile Dental Care");
        assertEquals(201, nextStarted().getIntExtra("queueId", 0));
        // Choosing a result opens its profile and finishes the search screen, so back returns to
        // the home tab.
        assertTrue(search.isFinishing());

        main.findViewById(R.id.img_search_icon).performClick();
        Activity again = next();
        List<String> texts = visibleTexts(again.findViewById(R.id.view_suggested));
        // A recent search is listed above the specialities, and the chosen clinic shows up here as
        // a recent one.
        assertTrue(texts.indexOf("Smile Dental Care") < texts.indexOf("Child Specialist"));
        assertTrue(texts.containsAll(Arrays.asList("Eye Specialist", "Gynaecologist")));
        tap(window(again), "Child Specialist");
        // Tapping a speciality ends the search screen with a result that the home tab applies as
        // one filter, shown on the badge as "1".
        deliverResult(again, main);
        assertEquals(Arrays.asList("1"), visibleTexts(main.findViewById(R.id.view_filter_icon)));
        listShows(main, "Little Steps Child Clinic");
        assertFalse(list(main).contains("Sai Family Clinic"));
    }

    @Test
    public void filtersNarrowTheListAndTheBadgeCountsThem() {
        MainActivity main = launch(MainActivity.class);
        listShows(main, "Sai Family Clinic");
        main.findViewById(R.id.view_filter_icon).performClick();
        Activity filters = next();
        // Online payment is the only filter chosen, so the badge reads "1" and only clinics that
        // accept it stay.
        filters.findViewById(R.id.checkbox_online_payment).performClick();
        filters.findViewById(R.id.btn_apply_filters).performClick();
        deliverResult(filters, main);
        assertEquals(Arrays.asList("1"), visibleTexts(main.findViewById(R.id.view_filter_icon)));
        listShows(main, "Smile Dental Care", "Little Steps Child Clinic");
        assertFalse(list(main).contains("Sai Family Clinic"));

        main.findViewById(R.id.view_filter_icon).performClick();
        filters = next();
        // The filter screen opens with the filters already applied, so a second pass adds to the
        // first one instead of replacing it.
        assertTrue(((CheckBox) filters.findViewById(R.id.checkbox_online_payment)).isChecked());
        ListView tags = filters.findViewById(R.id.list_view_tags);
        // Clicks the tag at position 1 with id 1 and no row view; position 1 holds the Dentist
        // tag, as the next assertion confirms.
        tags.performItemClick(null, 1, 1);
        assertEquals("Dentist", tags.getItemAtPosition(1));
        filters.findViewById(R.id.btn_apply_filters).performClick();
        deliverResult(filters, main);
        assertEquals(Arrays.asList("2"), visibleTexts(main.findViewById(R.id.view_filter_icon)));
        listShows(main, "Smile Dental Care");
        assertFalse(list(main).contains("Little Steps Child Clinic"));

        main.findViewById(R.id.view_filter_icon).performClick();
        filters = next();
        filters.findViewById(R.id.btn_clear_filters).performClick();
        deliverResult(filters, main);
        // Clearing empties the badge text entirely instead of showing "0".
        assertTrue(visibleTexts(main.findViewById(R.id.view_filter_icon)).isEmpty());
        listShows(main, "Sai Family Clinic", "Little Steps Child Clinic");
    }

    @Test
    public void aPlusMemberMarkedPresentJoinsTheClinicsWifi() {
        // The Plus tier carries the Wi-Fi feature, and marking the token present makes the
        // clinic's Wi-Fi card relevant.
        int userId = signIn("9100000003", "Plus");
        server.markPresent(book(userId, "9100000003", 101));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        MainActivity main = launch(MainActivity.class);
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Broadcasting before the receiver is registered would be lost, so the test waits until
        // the app listens for scan results.
        waitFor(() -> shadowOf(app).hasReceiverForIntent(scanned));

        // Android's scan finds the clinic's network
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("SaiClinic-Guest", "00:11:22:33:44:66", "[WPA2-PSK]", -40, 2437)));
        // Only the second network belongs to the clinic, so the banner offers that one and ignores
        // the other.
        main.sendBroadcast(scanned);
        settle();
        tap(main.findViewById(R.id.recycler_view_business_list), main.getString(R.string.wifi_banner_available_title));
        settle();
        DialogFragment popup = (DialogFragment) main.getFragmentManager().findFragmentByTag("wifi_popup_connect");
        tap(popup.getDialog().getWindow().getDecorView(), main.getString(R.string.connect));
        settle();

        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps SSID and key wrapped in double quotes, as the platform expects
        // for text SSIDs and passphrases.
        assertEquals("\"SaiClinic-Guest\"", joined.SSID);
        assertEquals("\"welcome123\"", joined.preSharedKey);
        // The enabled network's id matching the added configuration shows the app asked to connect
        // to that network.
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // Android reports the connection
        Intent state = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The cast picks the Parcelable overload of putExtra, since SupplicantState is a
        // Parcelable enum.
        state.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED);
        main.sendBroadcast(state);
        settle();
        popup = (DialogFragment) main.getFragmentManager().findFragmentByTag("wifi_popup_connected");
        assertTrue(visibleTexts(popup.getDialog().getWindow().getDecorView()).contains(main.getString(R.string.wifi_popup_connected_title)));
    }

    @Test
    public void withoutTheFeatureWifiIsOnlyOffered() {
        int userId = signIn("9100000004", null);
        book(userId, "9100000004", 101);
        MainActivity main = launch(MainActivity.class);
        String upgrade = main.getString(R.string.wifi_banner_upgrade_title);
        listShows(main, upgrade);
        // Without the feature the app doesn't listen for scans at all and shows an upgrade banner
        // instead.
        assertFalse(UserStore.hasFeature(prefs(), "WIFI_ACCESS"));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        tap(main.findViewById(R.id.recycler_view_business_list), upgrade);
        Intent pricing = nextStarted();
        assertEquals(FreemiumPricingActivityV2.class.getName(), pricing.getComponent().getClassName());
        // The pricing screen is told which feature led the user there.
        assertEquals("WIFI_ACCESS", pricing.getStringExtra("feature_identifier"));
    }

    @Test
    public void noWifiCardForAQueueWithoutWifi() {
        int userId = signIn("9100000005", "Plus");
        server.markPresent(book(userId, "9100000005", 201));
        MainActivity main = launch(MainActivity.class);
        // Queue 201 has no Wi-Fi, so the live token shows without a Wi-Fi card; the extra settle
        // lets any late update run before the check.
        waitFor(() -> main.findViewById(R.id.ll_live_token_container).isShown());
        settle();
        assertFalse(main.findViewById(R.id.cardview_wifi).isShown());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void suggestingAClinicChecksNameAndPhoneAndSendsIt() {
        int userId = signIn("9100000006", null);
        MainActivity main = launch(MainActivity.class);
        listShows(main, "Sai Family Clinic");
        RecyclerView rows = main.findViewById(R.id.recycler_view_business_list);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        settle();
        tap(rows, main.getString(R.string.suggest_x_business, "Clinic"));
        Activity refer = next();
        assertEquals("refer_business", refer.getIntent().getStringExtra("refer_type"));
        EditText name = refer.findViewById(R.id.edit_text_business_name), phone = refer.findViewById(R.id.edit_text_mobile);
        // Rejected before any request: the name gets an error and the screen stays open.
        name.setText(" Lo ");
        refer.findViewById(R.id.button_update).performClick();
        assertNotNull(name.getError());
        name.setText("Lotus Clinic");
        // A five-digit phone is rejected the same way even with a valid name.
        phone.setText("12345");
        refer.findViewById(R.id.button_update).performClick();
        assertNotNull(phone.getError());
        settle();
        assertFalse(refer.isFinishing());
        // The server log has no line with the name, so neither invalid attempt reached the server.
        assertTrue(server.log().stream().noneMatch(line -> line.contains("Lotus Clinic")));

        phone.setText("9876543210");
        refer.findViewById(R.id.button_update).performClick();
        waitFor(refer::isFinishing);
        // The logged body holds the user id, the name as info and the phone as contact, and the
        // screen finishes once it is sent.
        assertTrue(server.log().contains("Suggestion from user " + userId
                + ": {\"userId\":" + userId + ",\"info\":\"Lotus Clinic\",\"contact\":\"9876543210\"}"));

        // a place is suggested with its address
        Activity place = launch(ReferFenritecActivity.class, new Intent(main, ReferFenritecActivity.class).putExtra("refer_type", "refer_place"));
        ((EditText) place.findViewById(R.id.edit_text_business_name)).setText("City Park");
        EditText address = place.findViewById(R.id.edit_text_address);
        assertTrue(address.isShown());
        address.setText("MG Road");
        place.findViewById(R.id.button_update).performClick();
        waitFor(place::isFinishing);
        assertTrue(server.log().contains("Suggestion from user " + userId
                + ": {\"userId\":" + userId + ",\"info\":\"City Park\",\"otherInfo\":\"MG Road\"}"));
    }

    @Test
    public void startUpStoresTheUsersDataAndAnOutdatedAppMustUpdate() {
        signIn("9100000007", null);
        // Seeds stored group members so the wait below can see start-up replace them with nothing.
        prefs().putString("com.fenritec.user.data.user.group_members", "[]");
        // Sets the installed version name to one the server treats as out of date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9";
        MainActivity main = launch(MainActivity.class);
        // Start-up writes several values at different times; waiting for all of them together, the
        // update dialog included, avoids asserting halfway through.
        waitFor(() -> UserStore.getUserTier(prefs()) != null && UserStore.getGroupMembers(prefs()) == null
                && UserStore.getLanguages(prefs()) != null && ShadowDialog.getLatestDialog() != null);

        assertEquals(3, UserStore.getLanguages(prefs()).size());
        assertEquals(1, UserStore.getUserPreference(prefs()).getLanguageId().intValue());
        assertEquals(2, UserStore.getFreemiumTiers(prefs()).getTiers().size());
        assertEquals("Free", UserStore.getUserTier(prefs()).getName());
        // The default passed is true, so false here means start-up stored false explicitly.
        assertFalse(prefs().getBoolean("com.fenritec.user.data.force_logout", true));
        // the server no longer serves 2.9: the update dialog can't be dismissed, only closes the app
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(latestDialog()).contains(main.getString(R.string.version_force_update_popup_title)));
        assertFalse(shadowOf(update).isCancelable());
        // The negative button is the only way out of the update dialog, and it finishes the main
        // screen.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
    }
}
