// Part of the local server stand-in: push registration and delivery reports.
package localserver;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class Devices {

    private final LocalServer server;
    /** The push registration ids of each user's devices. */
    final Map<Integer, Set<String>> registrations = new HashMap<>();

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
    }

    private int userId(LocalServer.Request r) {
        if (!"android".equals(r.require("deviceType"))) throw new LocalServer.ApiError(400, "Unknown device type");
        return server.accounts.user(r.requireInt("userId")).get("userId").getAsInt();
    }

    /** The devices registered for the user, for tests. */
    public Set<String> of(int userId) {
        return registrations.getOrDefault(userId, new LinkedHashSet<>());
    }
}
