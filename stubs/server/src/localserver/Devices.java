// Part of the local server stand-in: push registration and delivery reports, and the answers a user
// gives a token's push (status check, reminder).
package localserver;

import static localserver.LocalServer.obj;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Devices {

    private final LocalServer server;
    /** The push registration ids of each user's devices. */
    final Map<Integer, Set<String>> registrations = new HashMap<>();
    /** The delivery reports of pushes, in the order they came. */
    final List<JsonObject> reports = new ArrayList<>();

    Devices(LocalServer server) {
        this.server = server;
        server.route("POST", "/user/device/register", r -> {
            registrations.computeIfAbsent(userId(r), k -> new LinkedHashSet<>()).add(r.require("registrationId"));
            return null;
        });
        server.route("POST", "/user/device/unregister", r -> {
            Set<String> ids = registrations.get(userId(r));
            if (ids == null || !ids.remove(r.require("registrationId"))) {
                throw new LocalServer.ApiError(404, "This device is not registered");
            }
            return null;
        });
        server.route("POST", "/user/push/status", r -> {
            reports.add(obj("tokenId", r.getInt("tokenId", 0), "jobId", r.getInt("jobId", 0),
                    "status", r.require("status"), "doneTime", r.require("doneTime")));
            return null;
        });
        server.route("POST", "/user/appointment/status/update", r -> answer(r, "T_PROCESS", "T_CANCEL"));
        server.route("POST", "/appointment/confirmation", r -> answer(r, "T_CONFIRM", "T_CANCEL"));
    }

    private int userId(LocalServer.Request r) {
        if (!"android".equals(r.require("deviceType"))) throw new LocalServer.ApiError(400, "Unknown device type");
        return server.accounts.userId(r);
    }

    /** Moves a live token of the queue to the status the user answered its push with. */
    private Object answer(LocalServer.Request r, String yes, String no) {
        String type = r.require("statusType");
        if (!type.equals(yes) && !type.equals(no)) throw new LocalServer.ApiError(400, "Unknown status type");
        JsonObject token = server.bookings.token(r.requireInt("tokenId"));
        if (token.get("queueId").getAsInt() != r.requireInt("queueId")) throw new LocalServer.ApiError(404, "Token not found");
        if (!Bookings.live(token)) throw new LocalServer.ApiError(400, "This token is no longer live");
        token.addProperty("statusType", type);
        server.bookings.changed(token, "token_" + type.substring(2).toLowerCase());
        return token;
    }

    /** The devices registered for the user, for tests. */
    public Set<String> of(int userId) {
        return registrations.getOrDefault(userId, new LinkedHashSet<>());
    }

    /** The delivery reports received, for tests. */
    public List<JsonObject> reports() {
        synchronized (server) {
            return new ArrayList<>(reports);
        }
    }

    /** A token's status, for tests. */
    public String status(int tokenId) {
        synchronized (server) {
            return server.bookings.token(tokenId).get("statusType").getAsString();
        }
    }
}
