// Part of the local server stand-in: family members and the OTP checks of their mobile numbers.
package localserver;

import static localserver.LocalServer.obj;

import com.google.gson.JsonObject;

class Members {

    private final LocalServer server;
    private int nextGroupId = 1;

    Members(LocalServer server) {
        this.server = server;
        server.route("POST", "/user/member", this::add);
        server.route("POST", "/user/member/verify", r -> verify(memberByMobile(r), r));
        server.route("POST", "/user/member/{id}", this::update);
        server.route("POST", "/user/member/verify/{id}", r -> verify(member(r), r));
    }

    private static String mobile(LocalServer.Request r) {
        String mobile = r.get("mobile");
        mobile = mobile == null ? "" : mobile.trim();
        if (!mobile.isEmpty() && !mobile.matches("\\d{10}")) throw new LocalServer.ApiError(400, "Please enter a valid mobile number");
        return mobile;
    }

    /**
     * A member gets a user id of its own, to book with, and keeps the holder's as ownerId.
     * A member with a mobile number stays unverified until the OTP sent to it comes back; the
     * answer's optEnabled tells the app to ask for it. A member without a number has nothing to verify.
     */
    private Object add(LocalServer.Request r) {
        int userId = server.accounts.userId(r);
        String mobile = mobile(r);
        JsonObject member = obj("groupId", nextGroupId++, "userId", server.accounts.nextUserId++, "ownerId", userId,
                "name", r.require("name"), "mobile", mobile,
                "verified", mobile.isEmpty() ? 1 : 0);
        server.accounts.members.add(member);
        return otpIfNeeded(member);
    }

    /** Status 0 deletes the member; otherwise name and number are saved, a new number unverified. */
    private Object update(LocalServer.Request r) {
        JsonObject member = member(r);
        if (r.getInt("status", 1) == 0) {
            server.accounts.members.remove(member);
            return obj("mobile", member.get("mobile").getAsString(), "optEnabled", 0);
        }
        String mobile = mobile(r);
        member.addProperty("name", r.require("name"));
        if (!mobile.equals(member.get("mobile").getAsString())) {
            member.addProperty("mobile", mobile);
            member.addProperty("verified", mobile.isEmpty() ? 1 : 0);
        }
        return otpIfNeeded(member);
    }

    private Object otpIfNeeded(JsonObject member) {
        String mobile = member.get("mobile").getAsString();
        boolean needed = member.get("verified").getAsInt() == 0;
        if (needed) server.accounts.sendOtp(mobile, "SMS");
        return obj("mobile", mobile, "optEnabled", needed ? 1 : 0);
    }

    private JsonObject member(LocalServer.Request r) {
        int userId = server.accounts.userId(r), groupId = r.requireInt("id");
        for (JsonObject member : server.accounts.members) {
            if (member.get("groupId").getAsInt() == groupId && member.get("ownerId").getAsInt() == userId) return member;
        }
        throw new LocalServer.ApiError(404, "Member not found");
    }

    private JsonObject memberByMobile(LocalServer.Request r) {
        int userId = server.accounts.userId(r);
        String mobile = r.require("mobile");
        for (JsonObject member : server.accounts.members) {
            if (member.get("ownerId").getAsInt() == userId && member.get("mobile").getAsString().equals(mobile)) return member;
        }
        throw new LocalServer.ApiError(404, "Member not found");
    }

    /** The code last sent to the member's number, by SMS or call, marks it verified. */
    private Object verify(JsonObject member, LocalServer.Request r) {
        server.accounts.checkOtp(member.get("mobile").getAsString(), r.get("password"));
        member.addProperty("verified", 1);
        return member;
    }
}
