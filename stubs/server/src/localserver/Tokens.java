// Part of the local server stand-in: a token's live status, cancel and reschedule, notifications and check-in.
package localserver;

import static localserver.Catalog.intOf;
import static localserver.LocalServer.obj;
import static localserver.LocalServer.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Tokens {

    static final int NOT_ALLOWED = 371, CANCEL_LIMIT = 372;
    static final List<String> WAITING = List.of("T_CREATE", "T_CONFIRM", "T_PRESENT");
    /** Minutes the stand-in allows for each person ahead when it estimates a token's turn. */
    static final int AVG_SERVING_MINUTES = 10;

    private final LocalServer server;
    /** The SMS and notifications sent about each token, by token id. */
    final Map<Integer, List<JsonObject>> sent = new HashMap<>();

    Tokens(LocalServer server) {
        this.server = server;
        server.route("GET", "/user/appointment/status", this::live);
        server.route("GET", "/appointment/search", this::live);
        server.route("PUT", "/appointment/status", this::changeStatus);
        server.route("POST", "/appointment/reschedule", this::reschedule);
        server.route("GET", "/user/notifications", r -> {
            JsonObject token = server.bookings.token(r.requireInt("tokenId"));
            return sent.getOrDefault(token.get("tokenId").getAsInt(), new ArrayList<>());
        });
    }

    /** The token with the id in the request, which must be of the queue named with it. */
    private JsonObject token(LocalServer.Request r) {
        JsonObject token = server.bookings.token(r.requireInt("tokenId"));
        if (token.get("queueId").getAsInt() != r.requireInt("queueId")) throw new LocalServer.ApiError(404, "Token not found");
        return token;
    }

    private static LocalDateTime when(JsonObject token) {
        return LocalDateTime.of(LocalDate.parse(token.get("joinDate").getAsString()),
                LocalTime.parse(token.get("joinTime").getAsString()));
    }

    /** Whether the token waits before this one: earlier in the day, or at the same time with a lower number. */
    static boolean before(JsonObject other, JsonObject token) {
        int time = other.get("joinTime").getAsString().compareTo(token.get("joinTime").getAsString());
        return time < 0 || time == 0 && other.get("tokenNumber").getAsInt() < token.get("tokenNumber").getAsInt();
    }

    /** The token as its status screens read it: place in the queue, now serving, ETA, the queue and the user's cancellations. */
    private Object live(LocalServer.Request r) {
        JsonObject token = token(r);
        int queueId = token.get("queueId").getAsInt();
        JsonObject queue = server.catalog.queue(queueId);
        JsonObject user = server.accounts.user(token.get("tokenUser").getAsInt());
        String date = token.get("joinDate").getAsString();
        int ahead = 0, serving = 0;
        for (JsonObject other : server.bookings.tokens) {
            if (other.get("queueId").getAsInt() != queueId || !other.get("joinDate").getAsString().equals(date)) continue;
            String status = other.get("statusType").getAsString();
            if (WAITING.contains(status) && before(other, token)) ahead++;
            if (status.equals("T_PROCESS") || status.equals("T_CLOSED")) serving = Math.max(serving, other.get("tokenNumber").getAsInt());
        }
        JsonObject live = token.deepCopy();
        boolean waiting = WAITING.contains(token.get("statusType").getAsString());
        if (Bookings.live(token)) live.addProperty("peopleAheadOfYou", ahead);
        if (serving > 0) live.addProperty("lastCompleted", String.valueOf(serving));
        if (waiting && date.equals(Bookings.today())) {
            LocalTime from = LocalTime.now().isAfter(when(token).toLocalTime()) ? LocalTime.now() : when(token).toLocalTime();
            live.addProperty("eta", from.plusMinutes((long) ahead * AVG_SERVING_MINUTES).withNano(0).format(DateTimeFormatter.ISO_LOCAL_TIME));
        }
        live.addProperty("avgServingTime", AVG_SERVING_MINUTES);
        live.addProperty("queueStatus", Bookings.open(queue) ? "Q_OPEN" : "Q_CLOSED");
        live.addProperty("userId", token.get("tokenUser").getAsInt());
        live.addProperty("groupId", intOf(token, "tokenUserGroupId"));
        live.addProperty("enableAdvanceBooking", intOf(queue, "enableAdvanceBooking"));
        live.addProperty("advanceBookingDays", intOf(queue, "advanceBookingDays"));
        live.addProperty("cancellationThreshold", intOf(queue, "cancellationThreshold"));
        live.addProperty("currentCancellations", user.get("currentCancellations").getAsInt());
        // the note given at booking, or the reason of a cancellation
        String note = token.get("statusType").getAsString().equals("T_CANCEL") ? "cancelReason" : "notes";
        if (token.has(note)) live.addProperty("tokenMetadata", token.get(note).getAsString());
        String group = timeSlotGroup(queue, token);
        if (group != null) live.addProperty("timeSlotGroup", group);
        live.add("queueProfile", server.bookings.profile(queue, token.get("tokenUser").getAsInt()));
        // the payments made for the token
        live.add("billingSummary", server.gson.toJsonTree(server.payments.summaries(token.get("tokenId").getAsInt())));
        return live;
    }

    /** The slot ("start - end") the token is in: its time slot, or the session of the day its time falls in (or the nearest). */
    static String timeSlotGroup(JsonObject queue, JsonObject token) {
        if (intOf(token, "slotId") != 0) {
            JsonObject slot = Bookings.slot(queue, intOf(token, "slotId"));
            return slot.get("start").getAsString() + " - " + slot.get("end").getAsString();
        }
        String time = token.get("joinTime").getAsString();
        String[] nearest = null;
        for (String[] session : Bookings.sessions(queue, LocalDate.parse(token.get("joinDate").getAsString()))) {
            if (nearest == null || session[0].compareTo(time) <= 0) nearest = session;
        }
        return nearest == null ? null : nearest[0] + " - " + nearest[1];
    }

    /**
     * A cancel or reschedule within the queue's cancellation threshold (hours before the token)
     * uses one of the cancellations the user's tier allows; once they are used up it is refused.
     * App types 0, 3 and 4 are under this policy, as the app's screens apply it.
     */
    private void useAllowance(JsonObject token, JsonObject queue) {
        int appType = intOf(token, "appType");
        if (appType != 0 && appType != 3 && appType != 4) return;
        long ahead = Duration.between(LocalDateTime.now(), when(token)).toMillis();
        if (ahead > intOf(queue, "cancellationThreshold") * 3600000L) return;
        JsonObject user = server.accounts.user(token.get("tokenUser").getAsInt());
        int used = user.get("currentCancellations").getAsInt();
        if (used >= server.accounts.tierOf(user).get("cancellationLimit").getAsInt()) {
            throw new LocalServer.ApiError(CANCEL_LIMIT, "You have reached your cancellation limit. Upgrade to cancel or reschedule more bookings.");
        }
        user.addProperty("currentCancellations", used + 1);
    }

    /** Cancels a token (with a reason), or marks today's waiting token present when the user checks in. */
    private Object changeStatus(LocalServer.Request r) {
        JsonObject token = token(r);
        String status = r.require("statusType");
        String reason = r.get("reason");
        if (status.equals("T_CANCEL") && (reason == null || reason.trim().isEmpty())) {
            throw new LocalServer.ApiError(400, "Please tell us why you are cancelling");
        }
        if (!status.equals("T_CANCEL") && !status.equals("T_PRESENT")) {
            throw new LocalServer.ApiError(400, "The status can't be changed to " + status);
        }
        change(token, status, reason, r.getInt("channelId", 0));
        return token;
    }

    /** Changes a live token's status: a cancellation within the threshold uses the allowance; presence only today. */
    void change(JsonObject token, String status, String reason, int channelId) {
        if (!Bookings.live(token)) throw new LocalServer.ApiError(NOT_ALLOWED, "This booking is already closed or cancelled");
        String current = token.get("statusType").getAsString();
        if (status.equals("T_CANCEL")) {
            useAllowance(token, server.catalog.queue(token.get("queueId").getAsInt()));
            JsonObject user = server.accounts.user(token.get("tokenUser").getAsInt());
            user.addProperty("totalCancellations", user.get("totalCancellations").getAsInt() + 1);
            if (reason != null) token.addProperty("cancelReason", reason.trim());
        } else if (status.equals("T_PRESENT") && (!token.get("joinDate").getAsString().equals(Bookings.today())
                || !(WAITING.contains(current) || current.equals("T_ABSENT")))) {
            throw new LocalServer.ApiError(NOT_ALLOWED, "Only today's waiting token can be marked present");
        }
        token.addProperty("statusType", status);
        token.addProperty("channelId", channelId);
        server.bookings.changed(token, status.equals("T_CANCEL") ? "token_cancel" : status.equals("T_PRESENT") ? "token_present" : "token_status");
    }

    /** Moves a token to another day and time (a slot of a scheduled queue, by its start). */
    private Object reschedule(LocalServer.Request r) {
        JsonObject token = token(r);
        int queueId = token.get("queueId").getAsInt();
        JsonObject queue = server.catalog.queue(queueId);
        if (!Bookings.live(token)) throw new LocalServer.ApiError(NOT_ALLOWED, "This booking is already closed or cancelled");
        String date = r.require("joinDate");
        String time = r.require("joinTime").length() == 5 ? r.require("joinTime") + ":00" : r.require("joinTime");
        int slotId = 0;
        if (queue.has("timeGroups")) {
            JsonObject slot = null;
            for (JsonObject group : objects(queue.getAsJsonArray("timeGroups"))) {
                for (JsonObject s : objects(group.getAsJsonArray("slots"))) if (s.get("start").getAsString().equals(time)) slot = s;
            }
            if (slot == null) throw new LocalServer.ApiError(404, "Slot not found");
            slotId = slot.get("slotId").getAsInt();
            int taken = 0;
            for (JsonObject other : server.bookings.tokens) {
                if (other != token && other.get("queueId").getAsInt() == queueId && other.get("joinDate").getAsString().equals(date)
                        && intOf(other, "slotId") == slotId && !other.get("statusType").getAsString().equals("T_CANCEL")) taken++;
            }
            if (taken >= slot.get("totalSlots").getAsInt()) throw new LocalServer.ApiError(Bookings.SLOT_FULL, "This slot is full. Please pick another one.");
        }
        useAllowance(token, queue);
        if (!date.equals(token.get("joinDate").getAsString())) {
            int number = 0;
            for (JsonObject other : server.bookings.tokens) {
                if (other.get("queueId").getAsInt() == queueId && other.get("joinDate").getAsString().equals(date)) {
                    number = Math.max(number, other.get("tokenNumber").getAsInt());
                }
            }
            token.addProperty("tokenNumber", number + 1);
        }
        token.addProperty("joinDate", date);
        token.addProperty("joinTime", time);
        token.addProperty("slotId", slotId);
        token.addProperty("isAdvance", date.equals(Bookings.today()) ? 0 : 1);
        token.addProperty("statusType", "T_CREATE");
        if (r.get("reason") != null) token.addProperty("rescheduleReason", r.get("reason"));
        server.bookings.changed(token, "token_reschedule");
        return token;
    }

    /** Records the SMS the token's holder is sent when it is booked, cancelled, rescheduled or checked in. */
    void sent(JsonObject token, String type) {
        String what = "token " + token.get("tokenNumber").getAsInt() + " for " + token.get("queueName").getAsString()
                + " at " + token.get("businessName").getAsString();
        String name, text;
        switch (type) {
            case "token_create":
                name = "Booking confirmed";
                text = "Your " + what + " on " + token.get("joinDate").getAsString() + " is confirmed.";
                break;
            case "token_cancel":
                name = "Booking cancelled";
                text = "Your " + what + " has been cancelled.";
                break;
            case "token_reschedule":
                name = "Booking rescheduled";
                text = "Your booking is now " + what + " on " + token.get("joinDate").getAsString() + " at "
                        + token.get("joinTime").getAsString().substring(0, 5) + ".";
                break;
            case "token_present":
                name = "Checked in";
                text = "You have been marked present for your " + what + ".";
                break;
            default:
                return;
        }
        sent.computeIfAbsent(token.get("tokenId").getAsInt(), k -> new ArrayList<>()).add(obj("name", name, "template", text,
                "createdOn", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        server.log("SMS to " + token.get("userMobile").getAsString() + ": " + text);
    }
}
