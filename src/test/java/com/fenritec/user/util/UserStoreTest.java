/*
 * Checks how UserStore reads the signed-in user and that user's tier from preferences that
 * UserRepository.storeLoginSession writes. Each test builds a Login from JSON with Gson, stores
 * it, then asks UserStore. A fresh PreferenceHelper over the Robolectric application is made
 * before every test.
 */
package com.fenritec.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenritec.user.auth.UserRepository;
import com.fenritec.user.vo.Login;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    private void logIn(String tierJson) {
        // The user part is the same on every call and only the tier JSON changes, so a second
        // logIn in a test replaces the first tier, as the Free-then-Plus checks show.
        Login login = new Gson().fromJson("{\"user\":{\"userId\":7,\"userName\":\"Asha\",\"userMobile\":\"9876543210\","
                + "\"userCityId\":2},\"userTier\":" + tierJson + "}", Login.class);
        new UserRepository().storeLoginSession(login, prefs);
    }

    @Test
    public void loginSessionMakesTheUserVerifiedAndClearingTheStoreSignsOut() {
        assertFalse(UserStore.isOtpVerified(prefs));
        // With no login stored, getUser still returns a user, whose id is 0, rather than null.
        assertEquals(0, UserStore.getUser(prefs).getUserId().intValue());

        logIn("{\"name\":\"Free\"}");
        assertTrue(UserStore.isOtpVerified(prefs));
        assertEquals(7, UserStore.getUser(prefs).getUserId().intValue());
        assertEquals("9876543210", UserStore.getUser(prefs).getUserMobile());
        assertEquals(2, UserStore.getUser(prefs).getUserCityId().intValue());

        // Clearing signs the user out, yet the on-boarding flag reads true afterwards.
        UserStore.clearStore(RuntimeEnvironment.getApplication(), prefs);
        assertFalse(UserStore.isOtpVerified(prefs));
        assertEquals(0, UserStore.getUser(prefs).getUserId().intValue());
        assertTrue(prefs.getBoolean("com.fenritec.user.data.user.is_on_boarding_done", false));
    }

    @Test
    public void featuresPriceAndCancellationLimitComeFromTheUsersTier() {
        assertFalse(UserStore.hasFeature(prefs, "DISCOUNTS"));
        // With no tier stored, the limit is 0 and no feature is granted.
        assertEquals(0, UserStore.getCancellationLimit2(prefs));

        logIn("{\"name\":\"Free\",\"basePrice\":0,\"offerPrice\":0,\"cancellationLimit\":1,\"features\":[]}");
        assertFalse(UserStore.hasFeature(prefs, "WIFI_ACCESS"));
        // An offer price of 0 counts as no offer price; 299 against a base of 499 below counts as
        // one.
        assertFalse(UserStore.hasOfferPrice(prefs));
        // No promote field means not promoted; promote 1 below means promoted.
        assertFalse(UserStore.isPromoted(prefs));
        assertEquals(1, UserStore.getCancellationLimit2(prefs));

        logIn("{\"name\":\"Plus\",\"basePrice\":499,\"offerPrice\":299,\"promote\":1,\"cancellationLimit\":5,"
                + "\"features\":[\"DISCOUNTS\",\"WIFI_ACCESS\"]}");
        assertTrue(UserStore.hasFeature(prefs, "WIFI_ACCESS"));
        // Only features named in the tier's list are granted.
        assertFalse(UserStore.hasFeature(prefs, "ETA"));
        assertTrue(UserStore.hasOfferPrice(prefs));
        assertTrue(UserStore.isPromoted(prefs));
        assertEquals(5, UserStore.getCancellationLimit2(prefs));
    }
}
