/*
 * Tests how a start routes the user. A first run goes through onboarding to login, and a verified
 * user reaches the five-tab main screen with the server's cities. A version that the server marks
 * for logout is logged out at the next splash launch. The onboarding-done preference separates the
 * first path from the others, so the later tests set it before launching.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.City;
import com.fenritec.user.vo.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void firstRunShowsOnboardingAndFinishingItOpensLogin() {
        launch(SplashActivity.class);
        Activity onboarding = next();
        assertTrue(onboarding instanceof OnBoardingActivityV2);

        onboarding.findViewById(R.id.tv_skip).performClick();
        Activity login = next();
        assertTrue(login instanceof LoginActivityV2);
        // Login opened from onboarding is told to show a skip option, and skipping onboarding
        // stores it as done.
        assertTrue(login.getIntent().getBooleanExtra("show_skip", false));
        assertTrue(prefs().getBoolean("com.fenritec.user.data.user.is_on_boarding_done", false));
    }

    @Test
    public void verifiedUserReachesTheFiveTabsWithTheServersCities() {
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        String mobile = "9000000001";
        Login login = signIn("Ravi", mobile, 2);

        launch(SplashActivity.class);
        Activity main = next();
        assertTrue(main instanceof MainActivity);
        settle();

        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        Spinner cities = main.findViewById(R.id.spinner_city_list);
        // "Detecting location" first, then the server's three cities; with no saved city and no
        // location permission the first one is shown
        assertEquals(4, cities.getAdapter().getCount());
        // Index 3 holds the last of the server's three cities, because index 0 is the
        // detecting-location entry.
        assertEquals("Nashik", ((City) cities.getAdapter().getItem(3)).getCityName());
        assertEquals("Pune", ((TextView) cities.getSelectedView().findViewById(R.id.txt_city_name)).getText().toString());
    }

    @Test
    public void aVersionTheServerLogsOutIsLoggedOutAtItsNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        signIn("Ravi", "9000000002", 1);
        // The installed version name is set to the one the server logs out, so the check that
        // follows the MainActivity launch matches it and stores the force-logout flag.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.3";
        server.logOutVersion("3.3");
        launch(MainActivity.class);
        waitFor(() -> prefs().getBoolean("com.fenritec.user.data.force_logout", false));

        // Activities started earlier are cleared, so next returns only what starts after the
        // logout dialog.
        shadowOf(app).clearNextStartedActivities();
        // This splash launch finds the stored flag and shows the logout dialog. Confirming it
        // clears OTP verification and opens login.
        launch(SplashActivity.class);
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(logout.getWindow().getDecorView()).contains(app.getString(R.string.force_logout_msg)));
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(UserStore.isOtpVerified(prefs()));
        assertTrue(next() instanceof LoginActivityV2);
    }
}
