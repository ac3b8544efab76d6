// Part of the local server stand-in: users, sign-up and login by OTP or PIN, profiles,
// preferences, family members and membership tiers.
package localserver;

import static localserver.LocalServer.obj;
import static localserver.LocalServer.objects;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Accounts {

    static final int USER_NOT_FOUND = 341, WRONG_OTP = 342, WRONG_PIN = 343, USER_EXISTS = 344, NO_MEMBERS = 352;

    private final LocalServer server;
    final Map<String, JsonObject> usersByMobile = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    final List<JsonObject> members = new ArrayList<>();
    int nextUserId = 1001;
    private int nextPreferenceId = 1;

    Accounts(LocalServer server) {
        this.server = server;
        server.route("POST", "/user/signup", this::signUp);
        server.route("POST", "/user/login", this::login);
        server.route("POST", "/user/verify", r -> verify(r, true));
        server.route("POST", "/user/login/verify", r -> verify(r, false));
        server.route("POST", "/generate/otp", r -> sendOtp(r.require("mobile"), r.getInt("isSmsOtp", 1) == 0 ? "Call" : "SMS"));
        server.route("POST", "/generate/otp/voice", r -> sendOtp(r.require("mobile"), "Call"));
        server.route("POST", "/user/pin/generate", this::setPin);
        server.route("POST", "/user/pin/retrieve", this::retrievePin);
        server.route("POST", "/user/profile/update", this::updateProfile);
        server.route("POST", "/user/profile/verify", this::verifyProfile);
        server.route("GET", "/user/preference", r -> preference(user(r.requireInt("userId"))));
        server.route("POST", "/user/preference/{id}", this::updatePreference);
        server.route("GET", "/user/member", r -> members(user(r.requireInt("userId"))));
        server.route("GET", "/user/tier", r -> tierOf(user(r.requireInt("userId"))));
        server.route("GET", "/freemium/user/tiers", r -> obj("tiers", objects(server.seed.getAsJsonArray("tiers"))));
    }

    /** A verified user, for tests that start signed in. */
    public JsonObject createUser(String name, String mobile, int cityId) {
        JsonObject user = obj("userId", nextUserId++, "userName", name, "userMobile", mobile, "userCityId", cityId,
                "verified", true, "tier", "Free", "currentCancellations", 0, "totalCancellations", 0);
        usersByMobile.put(mobile, user);
        return user;
    }

    /** The user, or for a family member's own id (which books for the member) the holder. */
    JsonObject user(int userId) {
        int holderId = holderOf(userId);
        for (JsonObject user : usersByMobile.values()) {
            if (user.get("userId").getAsInt() == holderId && user.get("verified").getAsBoolean()) return user;
        }
        throw new LocalServer.ApiError(USER_NOT_FOUND, "User not found");
    }

    /** The family member with the user id, or null. */
    JsonObject member(int userId) {
        for (JsonObject member : members) if (member.get("userId").getAsInt() == userId) return member;
        return null;
    }

    /** The account holder's id: a family member's holder, or the user's own. */
    int holderOf(int userId) {
        JsonObject member = member(userId);
        return member == null ? userId : member.get("ownerId").getAsInt();
    }

    /** The id of the signed-up user the request names, or the not-found error. */
    int userId(LocalServer.Request r) {
        return user(r.requireInt("userId")).get("userId").getAsInt();
    }

        JsonObject userByMobile(String mobile) {
        JsonObject user = usersByMobile.get(mobile);
        if (user == null || !user.get("verified").getAsBoolean()) {
            throw new LocalServer.ApiError(USER_NOT_FOUND, "No account with this mobile number. Please sign up.");
        }
        return user;
    }

    Object sendOtp(String mobile, String how) {
        String otp = server.newCode(4);
        otps.put(mobile, otp);
        server.sendCode(mobile, otp, how, otp + " is your one time password. Do not share it with anyone.");
        return null;
    }

    /** Checks and uses up the code last sent to the number. */
    void checkOtp(String mobile, String otp) {
        if (otp == null || !otp.trim().equals(otps.get(mobile))) {
            throw new LocalServer.ApiError(WRONG_OTP, "The OTP you entered is not correct");
        }
        otps.remove(mobile);
    }

    private Object signUp(LocalServer.Request r) {
        String mobile = r.require("userMobile");
        String name = r.require("userName");
        JsonObject existing = usersByMobile.get(mobile);
        if (existing != null && existing.get("verified").getAsBoolean()) {
            throw new LocalServer.ApiError(USER_EXISTS, "An account with this mobile number already exists");
        }
        JsonObject user = createUser(name, mobile, r.getInt("userCityId", 1));
        user.addProperty("verified", false);
        sendOtp(mobile, "SMS");
        return obj("userId", user.get("userId").getAsInt());
    }

    /** With a PIN it signs in; with only a mobile it tells whether the account has a PIN (the app then asks for an OTP). */
    private Object login(LocalServer.Request r) {
        JsonObject user = userByMobile(r.require("mobile"));
        String pin = r.get("pin");
        if (pin != null) {
            if (!user.has("pin") || !user.get("pin").getAsString().equals(pin)) {
                throw new LocalServer.ApiError(WRONG_PIN, "The PIN you entered is not correct");
            }
            return login(user);
        }
        return obj("pinSet", user.has("pin"), "verified", false);
    }

    private Object verify(LocalServer.Request r, boolean registration) {
        String mobile = r.require("mobile");
        JsonObject user = usersByMobile.get(mobile);
        if (user == null || user.get("verified").getAsBoolean() == registration) {
            throw new LocalServer.ApiError(USER_NOT_FOUND, registration ? "Please sign up first" : "No account with this mobile number. Please sign up.");
        }
        checkOtp(mobile, r.get("password"));
        user.addProperty("verified", true);
        return login(user);
    }

    /** What a login answers: the user, their tier and preferences, and a new session. */
    JsonObject login(JsonObject user) {
        return obj("sessionKey", UUID.randomUUID().toString(), "verified", true, "pinSet", user.has("pin"),
                "user", publicUser(user), "userTier", tierOf(user), "userPreferences", preference(user));
    }

    static JsonObject publicUser(JsonObject user) {
        return obj("userId", user.get("userId").getAsInt(), "userName", user.get("userName").getAsString(),
                "userMobile", user.get("userMobile").getAsString(),
                "userEmail", user.has("userEmail") ? user.get("userEmail").getAsString() : null,
                "userCityId", user.get("userCityId").getAsInt());
    }

    private Object setPin(LocalServer.Request r) {
        JsonObject user = userByMobile(r.require("mobile"));
        String pin = r.require("pin");
        if (!pin.matches("\\d{4}")) throw new LocalServer.ApiError(400, "The PIN must be 4 digits");
        user.addProperty("pin", pin);
        return null;
    }

    /** Forgot PIN: the PIN goes to the user's mobile by SMS. */
    private Object retrievePin(LocalServer.Request r) {
        JsonObject user = userByMobile(r.require("mobile"));
        if (!user.has("pin")) throw new LocalServer.ApiError(400, "No PIN is set for this account");
        String pin = user.get("pin").getAsString();
        server.sendCode(user.get("userMobile").getAsString(), pin, "SMS", "Your PIN is " + pin);
        return null;
    }

    /**
     * Name, email and city are saved at once. A new mobile number is saved only once it is
     * verified: an OTP goes to it and the answer says so with optEnabled.
     */
    private Object updateProfile(LocalServer.Request r) {
        JsonObject user = user(r.requireInt("userId"));
        String mobile = r.require("userMobile");
        user.addProperty("userName", r.require("userName"));
        String email = r.get("userEmail");
        if (email != null && !email.isEmpty()) user.addProperty("userEmail", email);
        user.addProperty("userCityId", r.getInt("userCityId", user.get("userCityId").getAsInt()));
        if (!mobile.equals(user.get("userMobile").getAsString())) {
            if (usersByMobile.containsKey(mobile)) throw new LocalServer.ApiError(USER_EXISTS, "This mobile number is already in use");
            sendOtp(mobile, "SMS");
            return obj("optEnabled", 1);
        }
        return obj("optEnabled", 0);
    }

    /** The OTP sent to a new mobile number confirms it; the number moves to it with the profile. */
    private Object verifyProfile(LocalServer.Request r) {
        JsonObject user = user(r.requireInt("userId"));
        String mobile = r.require("userMobile");
        JsonObject holder = usersByMobile.get(mobile);
        if (holder != null && holder != user) throw new LocalServer.ApiError(USER_EXISTS, "This mobile number is already in use");
        checkOtp(mobile, r.get("password"));
        usersByMobile.remove(user.get("userMobile").getAsString());
        user.addProperty("userMobile", mobile);
        usersByMobile.put(mobile, user);
        user.addProperty("userName", r.require("userName"));
        String email = r.get("userEmail");
        if (email != null && !email.isEmpty()) user.addProperty("userEmail", email);
        user.addProperty("userCityId", r.getInt("userCityId", user.get("userCityId").getAsInt()));
        return null;
    }

    JsonObject preference(JsonObject user) {
        if (!user.has("preference")) {
            user.add("preference", obj("preferenceId", nextPreferenceId++, "languageId", 1, "marketingOptIn", 1));
        }
        JsonObject preference = user.getAsJsonObject("preference").deepCopy();
        preference.addProperty("userId", user.get("userId").getAsInt());
        preference.addProperty("currentCancellations", user.get("currentCancellations").getAsInt());
        preference.addProperty("totalCancellations", user.get("totalCancellations").getAsInt());
        return preference;
    }

    private Object updatePreference(LocalServer.Request r) {
        JsonObject user = user(r.requireInt("userId"));
        JsonObject preference = user.getAsJsonObject("preference");
        if (preference == null || preference.get("preferenceId").getAsInt() != r.requireInt("id")) {
            throw new LocalServer.ApiError(404, "Preference not found");
        }
        if (r.get("languageId") != null) preference.addProperty("languageId", r.requireInt("languageId"));
        if (r.get("marketingOptIn") != null) preference.addProperty("marketingOptIn", r.requireInt("marketingOptIn"));
        return preference(user);
    }

    private Object members(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject member : members) {
            if (member.get("ownerId").getAsInt() == user.get("userId").getAsInt()) list.add(member);
        }
        if (list.isEmpty()) throw new LocalServer.ApiError(NO_MEMBERS, "No members added yet");
        return list;
    }

    JsonObject tier(String name) {
        for (JsonObject tier : objects(server.seed.getAsJsonArray("tiers"))) {
            if (tier.get("name").getAsString().equals(name)) return tier;
        }
        throw new LocalServer.ApiError(404, "Tier not found");
    }

    /** The user's tier; a paid one carries its purchase date and the last day it is valid. */
    JsonObject tierOf(JsonObject user) {
        JsonObject tier = tier(user.get("tier").getAsString()).deepCopy();
        if (user.has("purchaseDate")) {
            long purchased = user.get("purchaseDate").getAsLong();
            tier.addProperty("purchaseDate", purchased);
            tier.addProperty("userValidity", LocalDate.ofEpochDay(purchased / 86400000L)
                    .plusDays(tier.get("validityDays").getAsInt()).toString());
        }
        return tier;
    }
}
