package com.fenritec.user.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenritec.user.vo.City;
import com.fenritec.user.vo.Language;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.User;
import com.fenritec.user.vo.UserPreference;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.fenritec.user.vo.freemium.FreemiumTier;

import java.util.ArrayList;

/**
 * The signed-in user's data kept in preferences: the login session written by UserRepository,
 * and the lists the app caches as Gson JSON (members, languages, preference, tiers).
 */
public class UserStore {

    /**
     * The verified marker is "VERIFIED" after a login, or the verified code after an in-app OTP
     * check; either way a non-empty value means the user is signed in.
     */
    public static boolean isOtpVerified(PreferenceHelper prefs) {
        return !TextUtils.isEmpty(prefs.getString("com.fenritec.user.data.user.verified_otp", null));
    }

    /**
     * Never null. A user id of 0 means no user is signed in.
     */
    public static User getUser(PreferenceHelper prefs) {
        User user = new User();
        user.setUserId(prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        user.setUserName(prefs.getString("com.fenritec.user.data.user.username", null));
        user.setUserMobile(prefs.getString("com.fenritec.user.data.user.mobile", null));
        user.setUserEmail(prefs.getString("com.fenritec.user.data.user.email", null));
        user.setUserCityId(prefs.getInt("com.fenritec.user.data.user.city_id", 0));
        return user;
    }

    /**
     * Log out: everything stored is wiped, except that onboarding stays done.
     */
    public static void clearStore(Context context, PreferenceHelper prefs) {
        prefs.resetPreferences();
    }

    public static FreemiumTier getUserTier(PreferenceHelper prefs) {
        return read(prefs, "com.fenritec.user.data.user_tier", FreemiumTier.class);
    }

    public static void saveUserTier(PreferenceHelper prefs, FreemiumTier tier) {
        prefs.putString("com.fenritec.user.data.user_tier", new Gson().toJson(tier));
    }

    /**
     * True when the user's tier is a paid one (it has an offer price).
     */
    public static boolean hasOfferPrice(PreferenceHelper prefs) {
        FreemiumTier tier = getUserTier(prefs);
        return tier != null && tier.getOfferPrice() > 0;
    }

    /**
     * True when the user already holds the tier that is being promoted.
     */
    public static boolean isPromoted(PreferenceHelper prefs) {
        FreemiumTier tier = getUserTier(prefs);
        return tier != null && tier.getPromote() == 1;
    }

    /**
     * A feature is granted only by the user's tier; with no tier stored there is none.
     */
    public static boolean hasFeature(PreferenceHelper prefs, String feature) {
        FreemiumTier tier = getUserTier(prefs);
        return tier != null && tier.getFeatures() != null && tier.getFeatures().contains(feature);
    }

    /**
     * How many bookings the user's tier lets them cancel; 0 with no tier stored.
     */
    public static int getCancellationLimit2(PreferenceHelper prefs) {
        FreemiumTier tier = getUserTier(prefs);
        return tier != null ? tier.getCancellationLimit() : 0;
    }

    public static FreemiumPlansResponse getFreemiumTiers(PreferenceHelper prefs) {
        return read(prefs, "com.fenritec.user.data.freemium_tiers", FreemiumPlansResponse.class);
    }

    public static void saveFreemiumTiers(PreferenceHelper prefs, FreemiumPlansResponse tiers) {
        prefs.putString("com.fenritec.user.data.freemium_tiers", new Gson().toJson(tiers));
    }

    public static ArrayList<ProfileMember> getGroupMembers(PreferenceHelper prefs) {
        return read(prefs, "com.fenritec.user.data.user.group_members",
                new TypeToken<ArrayList<ProfileMember>>() {}.getType());
    }

    public static void saveGroupMembers(PreferenceHelper prefs, ArrayList<ProfileMember> members) {
        prefs.putString("com.fenritec.user.data.user.group_members", new Gson().toJson(members));
    }

    public static void clearGroupMembers(PreferenceHelper prefs) {
        prefs.putString("com.fenritec.user.data.user.group_members", null);
    }

    public static ArrayList<Language> getLanguages(PreferenceHelper prefs) {
        return read(prefs, "com.fenritec.user.data.language_list",
                new TypeToken<ArrayList<Language>>() {}.getType());
    }

    public static void saveLanguages(PreferenceHelper prefs, ArrayList<Language> languages) {
        prefs.putString("com.fenritec.user.data.language_list", new Gson().toJson(languages));
    }

    public static UserPreference getUserPreference(PreferenceHelper prefs) {
        return read(prefs, "com.fenritec.user.data.user_preference", UserPreference.class);
    }

    public static void saveUserPreference(PreferenceHelper prefs, UserPreference preference) {
        prefs.putString("com.fenritec.user.data.user_preference", new Gson().toJson(preference));
    }

    /**
     * The city config last fetched from the server.
     */
    public static ArrayList<City> getCities(PreferenceHelper prefs) {
        return read(prefs, "com.fenritec.user.data.city_config",
                new TypeToken<ArrayList<City>>() {}.getType());
    }

    public static void saveCities(PreferenceHelper prefs, ArrayList<City> cities) {
        prefs.putString("com.fenritec.user.data.city_config", new Gson().toJson(cities));
    }

    private static <T> T read(PreferenceHelper prefs, String key, java.lang.reflect.Type type) {
        String json = prefs.getString(key, null);
        return TextUtils.isEmpty(json) ? null : (T) new Gson().fromJson(json, type);
    }
}
