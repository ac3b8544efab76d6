// Part of the local server stand-in: a queue's profile and its time groups, and tokens, numbered
// per queue and day: booked on walk-in queues, scheduled in a slot, or, on a force-payment queue,
// a slot held until the payment comes (Payments makes the token then). A token's live status
// counts the people ahead of it; the clinic's side (callNext) starts the queue and calls tokens,
// and every change goes to the queue's live feed.
package localserver;

import static localserver.Catalog.intOf;
import static localserver.LocalServer.obj;
import static localserver.LocalServer.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bookings {

    static final int ALREADY_BOOKED = 361, SLOT_FULL = 362, QUEUE_CLOSED = 363, NO_HOLD = 364;
    static final List<String> DONE = List.of("T_CLOSED", "T_CANCEL", "T_ABSENT");

    private final LocalServer server;
    final List<JsonObject> tokens = new ArrayList<>();
    /** Slots held on force-payment queues, by "userId:queueId", until paid or released. */
    public final Map<String, JsonObject> holds = new HashMap<>();
    private int nextTokenId = 5001;

    Bookings(LocalServer server) {
        this.server = server;
        server.route("GET", "/queue/profile", this::profile);
        server.route("GET", "/appointment/groups", r -> groups(r, false));
        server.route("GET", "/token/schedule/groups", r -> groups(r, true));
        server.route("PUT", "/appointment/create", this::create);
        server.route("POST", "/schedule/appointment", this::schedule);
        server.route("POST", "/schedule/appointment/cancel", this::release);
        server.route("GET", "/user/appointments", this::appointments);
        server.route("GET", "/user/appointments/history", this::history);
        server.route("GET", "/user/history/queue", this::visitedBusinesses);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    JsonObject token(int tokenId) {
        for (JsonObject token : tokens) if (token.get("tokenId").getAsInt() == tokenId) return token;
        throw new LocalServer.ApiError(404, "Token not found");
    }

    static boolean live(JsonObject token) {
        return !DONE.contains(token.get("statusType").getAsString());
    }

    /** A queue takes bookings unless its business is closed (status 0 in the data). */
    static boolean open(JsonObject queue) {
        return !queue.getAsJsonObject("business").has("status") || intOf(queue.getAsJsonObject("business"), "status") != 0;
    }

    private Object profile(LocalServer.Request r) {
        return profile(server.catalog.queue(r.requireInt("queueId")), r.getInt("userId", 0));
    }

    JsonObject profile(JsonObject queue, int userId) {
        JsonObject business = queue.getAsJsonObject("business");
        List<JsonObject> alerts = new ArrayList<>();
        if (queue.has("alerts")) for (int i = 0; i < queue.getAsJsonArray("alerts").size(); i++) {
            alerts.add(obj("message", queue.getAsJsonArray("alerts").get(i).getAsString()));
        }
        int cancellations = 0;
        if (userId != 0) {
            try {
                cancellations = server.accounts.user(userId).get("currentCancellations").getAsInt();
            } catch (LocalServer.ApiError ignored) {
                // a signed-out caller
            }
        }
        return obj("businessId", intOf(business, "businessId"), "queueId", intOf(queue, "queueId"),
                "businessName", business.get("businessName").getAsString(), "queueName", queue.get("queueName").getAsString(),
                "mobile", business.get("mobile").getAsString(), "address", business.get("address").getAsString(),
                "location", business.get("location").getAsString(), "businessLatitude", business.get("latitude").getAsDouble(),
                "businessLongitude", business.get("longitude").getAsDouble(),
                "profileImage", business.get("image").getAsString(), "tags", server.catalog.tagNames(queue.getAsJsonArray("tagIds")),
                "timings", queue.has("timings") ? queue.get("timings").getAsString() : null,
                "businessStatus", business.has("status") ? intOf(business, "status") : 1, "queueStatus", 1,
                "isFavorite", server.catalog.isFavorite(userId, intOf(queue, "queueId")) ? 1 : 0,
                "enableAdvanceBooking", intOf(queue, "enableAdvanceBooking"), "advanceBookingDays", intOf(queue, "advanceBookingDays"),
                "liveAlerts", alerts, "fenritecCertified", intOf(queue, "fenritecCertified"),
                "queuingSystem", intOf(queue, "queuingSystem"), "enablePayments", intOf(queue, "enablePayments"),
                "forcePayment", intOf(queue, "forcePayment"), "cancellationThreshold", intOf(queue, "cancellationThreshold"),
                "currentCancellations", cancellations);
    }

    /** Today's sessions of a walk-in queue, from its timings ("mo=10:00 - 13:00|17:00 - 20:00,..."). */
    static List<String[]> sessions(JsonObject queue, LocalDate date) {
        List<String[]> sessions = new ArrayList<>();
        if (!queue.has("timings")) return sessions;
        String day = date.getDayOfWeek().name().substring(0, 2).toLowerCase();
        for (String entry : queue.get("timings").getAsString().split(",")) {
            String[] dayAndRanges = entry.split("=");
            if (!dayAndRanges[0].trim().equals(day)) continue;
            for (String range : dayAndRanges[1].split("\\|")) {
                String[] fromTo = range.split(" - ");
                sessions.add(new String[]{fromTo[0].trim() + ":00", fromTo[1].trim() + ":00"});
            }
        }
        return sessions;
    }

    private int booked(int queueId, String date, Integer slotId, String from, String to) {
        int count = 0;
        for (JsonObject token : tokens) {
            if (token.get("queueId").getAsInt() == queueId && token.get("joinDate").getAsString().equals(date)
                    && !token.get("statusType").getAsString().equals("T_CANCEL")
                    && (slotId != null ? intOf(token, "slotId") == slotId : token.get("joinTime").getAsString().compareTo(from) >= 0
                    && token.get("joinTime").getAsString().compareTo(to) < 0)) {
                count++;
            }
        }
        if (slotId != null) {
            for (JsonObject hold : holds.values()) {
                if (hold.get("queueId").getAsInt() == queueId && hold.get("joinDate").getAsString().equals(date)
                        && hold.get("slotId").getAsInt() == slotId) count++;
            }
        }
        return count;
    }

    /**
     * A scheduled queue's configured slots with how many are taken that day; a walk-in queue's
     * sessions of the day, each open to 30 people.
     */
    private Object groups(LocalServer.Request r, boolean forcePayment) {
        JsonObject queue = server.catalog.queue(r.requireInt("queueId"));
        if (forcePayment != (intOf(queue, "forcePayment") == 1)) {
            throw new LocalServer.ApiError(400, forcePayment ? "This queue takes no advance payment" : "This queue takes bookings with payment only");
        }
        String date = r.get("date") == null ? today() : r.get("date");
        int queueId = intOf(queue, "queueId");
        List<JsonObject> groups = new ArrayList<>();
        if (queue.has("timeGroups")) {
            for (JsonObject group : objects(queue.getAsJsonArray("timeGroups"))) {
                List<JsonObject> slots = new ArrayList<>();
                for (JsonObject slot : objects(group.getAsJsonArray("slots"))) {
                    int slotId = slot.get("slotId").getAsInt();
                    slots.add(obj("slotId", slotId, "startTimeSlot", slot.get("start").getAsString(),
                            "endTimeSlot", slot.get("end").getAsString(), "usedSlots", booked(queueId, date, slotId, null, null),
                            "totalSlots", slot.get("totalSlots").getAsInt(), "status", 1));
                }
                groups.add(obj("groupName", group.get("groupName").getAsString(), "timeSlots", slots));
            }
        } else {
            List<JsonObject> slots = new ArrayList<>();
            for (String[] session : sessions(queue, LocalDate.parse(date))) {
                slots.add(obj("startTimeSlot", session[0], "endTimeSlot", session[1], "usedSlots",
                        booked(queueId, date, null, session[0], session[1]), "totalSlots", 30, "status", 1));
            }
            if (!slots.isEmpty()) groups.add(obj("groupName", "Today", "timeSlots", slots));
        }
        return groups;
    }

    /** The slot of a scheduled queue with the id, or an error when there is none. */
    static JsonObject slot(JsonObject queue, int slotId) {
        if (queue.has("timeGroups")) {
            for (JsonObject group : objects(queue.getAsJsonArray("timeGroups"))) {
                for (JsonObject slot : objects(group.getAsJsonArray("slots"))) {
                    if (slot.get("slotId").getAsInt() == slotId) return slot;
                }
            }
        }
        throw new LocalServer.ApiError(404, "Slot not found");
    }

    /** Makes a token for the user or family member, numbered after the last one of the queue that day. */
    JsonObject newToken(JsonObject queue, int userId, Integer groupId, String name, String mobile,
                        String date, String time, int slotId) {
        int queueId = intOf(queue, "queueId");
        if (!open(queue)) throw new LocalServer.ApiError(QUEUE_CLOSED, "This queue is not taking bookings");
        JsonObject member = server.accounts.member(userId);
        for (JsonObject token : tokens) {
            if (token.get("queueId").getAsInt() == queueId && token.get("tokenUser").getAsInt() == userId
                    && intOf(token, "tokenUserGroupId") == (groupId == null ? 0 : groupId)
                    && token.get("joinDate").getAsString().equals(date) && live(token)) {
                throw new LocalServer.ApiError(ALREADY_BOOKED, "You already have a token in this queue for that day");
            }
        }
        int number = 0;
        for (JsonObject token : tokens) {
            if (token.get("queueId").getAsInt() == queueId && token.get("joinDate").getAsString().equals(date)) {
                number = Math.max(number, token.get("tokenNumber").getAsInt());
            }
        }
        JsonObject business = queue.getAsJsonObject("business");
        JsonObject token = obj("tokenId", nextTokenId++, "queueId", queueId, "tokenQueueId", queueId,
                "businessId", intOf(business, "businessId"), "queueName", queue.get("queueName").getAsString(),
                "businessName", business.get("businessName").getAsString(), "businessAddress", business.get("address").getAsString(),
                "tags", server.catalog.tagNames(queue.getAsJsonArray("tagIds")), "tokenUser", userId,
                "tokenUserGroupId", groupId == null ? 0 : groupId, "userName", name, "userMobile", mobile,
                "userGroupName", member == null ? null : member.get("name").getAsString(),
                "tokenNumber", number + 1, "joinDate", date, "joinTime", time, "statusType", "T_CREATE", "appType", 0,
                "slotId", slotId, "enablePayments", intOf(queue, "enablePayments"), "forcePayment", intOf(queue, "forcePayment"),
                "isAdvance", date.equals(today()) ? 0 : 1, "verticalType", "clinic",
                "createdOn", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        tokens.add(token);
        changed(token, "token_create");
        return token;
    }

    /** Called whenever a token of a queue changes: today's changes go to the queue's live feed. */
    void changed(JsonObject token, String type) {
        server.tokens.sent(token, type);
        if (!token.get("joinDate").getAsString().equals(today())) return;
        String status = token.get("statusType").getAsString();
        String what = status.equals("T_CREATE") ? "booked" : status.equals("T_PROCESS") ? "is being served"
                : status.equals("T_CANCEL") ? "was cancelled" : status.equals("T_CLOSED") ? "is done" : status;
        server.feed.publish(token.get("queueId").getAsInt(), type, "Token " + token.get("tokenNumber").getAsInt() + " " + what);
    }

    /** Waiting in the queue: booked, present or confirmed, not yet called. */
    private static boolean waiting(JsonObject token) {
        return live(token) && !token.get("statusType").getAsString().equals("T_PROCESS");
    }

    private List<JsonObject> todayIn(int queueId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject token : tokens) {
            if (token.get("queueId").getAsInt() == queueId && token.get("joinDate").getAsString().equals(today())) list.add(token);
        }
        return list;
    }

    /**
     * The clinic's side: starts the queue on its first call of the day, closes the token being
     * served and calls the first waiting token, in the order the status counts people ahead.
     * Answers the called token, or null.
     */
    public JsonObject callNext(int queueId) {
        synchronized (server) {
            JsonObject queue = server.catalog.queue(queueId);
            if (!server.feed.started(queueId)) server.feed.publish(queueId, "queue_start", queue.get("queueName").getAsString() + " has started the queue");
            JsonObject next = null;
            for (JsonObject token : todayIn(queueId)) {
                if (token.get("statusType").getAsString().equals("T_PROCESS")) {
                    token.addProperty("statusType", "T_CLOSED");
                    changed(token, "token_close");
                } else if (waiting(token) && (next == null || Tokens.before(token, next))) {
                    next = token;
                }
            }
            if (next != null) {
                next.addProperty("statusType", "T_PROCESS");
                changed(next, "token_process");
            }
            return next;
        }
    }

    private Object create(LocalServer.Request r) {
        JsonObject queue = server.catalog.queue(r.requireInt("tokenQueueId"));
        if (intOf(queue, "forcePayment") == 1) throw new LocalServer.ApiError(400, "This queue takes bookings with payment only");
        int userId = r.requireInt("tokenUserId");
        server.accounts.user(userId); // a signed-up user or a family member
        Integer groupId = r.get("tokenUserGroupId") == null ? null : r.requireInt("tokenUserGroupId");
        String time = r.get("joinTime") == null ? LocalTime.now().withNano(0).toString() : r.require("joinTime");
        JsonObject token = newToken(queue, userId, groupId, r.require("userName"), r.require("userMobile"),
                r.require("joinDate"), time.length() == 5 ? time + ":00" : time, 0);
        if (r.get("notes") != null) token.addProperty("notes", r.get("notes"));
        return token;
    }

    /** Books a slot of a scheduled queue, or holds it on a force-payment queue until payment. */
    private Object schedule(LocalServer.Request r) {
        JsonObject queue = server.catalog.queue(r.requireInt("queueId"));
        int userId = r.requireInt("userId");
        JsonObject user = server.accounts.user(userId);
        int slotId = r.requireInt("slotId");
        JsonObject slot = slot(queue, slotId);
        String date = r.require("joinDate");
        if (booked(intOf(queue, "queueId"), date, slotId, null, null) >= slot.get("totalSlots").getAsInt()) {
            throw new LocalServer.ApiError(SLOT_FULL, "This slot is full. Please pick another one.");
        }
        if (intOf(queue, "forcePayment") == 1) {
            // held for the holder, who pays; the token is for userId
            holds.put(user.get("userId").getAsInt() + ":" + intOf(queue, "queueId"),
                    obj("queueId", intOf(queue, "queueId"), "userId", userId, "slotId", slotId,
                            "joinDate", date, "joinTime", r.require("joinTime")));
            return null;
        }
        return newToken(queue, userId, null, user.get("userName").getAsString(), user.get("userMobile").getAsString(),
                date, r.require("joinTime"), slotId);
    }

    /** Releases the slot the user holds on a force-payment queue. */
    private Object release(LocalServer.Request r) {
        if (holds.remove(r.requireInt("userId") + ":" + r.requireInt("queueId")) == null) {
            throw new LocalServer.ApiError(NO_HOLD, "No slot is held for this queue");
        }
        return null;
    }

    /** The token a paid hold becomes. */
    JsonObject tokenForHold(int userId, int queueId) {
        JsonObject hold = holds.remove(userId + ":" + queueId);
        if (hold == null) throw new LocalServer.ApiError(NO_HOLD, "The slot is no longer held. Please book again.");
        JsonObject user = server.accounts.user(userId);
        return newToken(server.catalog.queue(queueId), hold.get("userId").getAsInt(), null, user.get("userName").getAsString(),
                user.get("userMobile").getAsString(), hold.get("joinDate").getAsString(), hold.get("joinTime").getAsString(),
                hold.get("slotId").getAsInt());
    }

    public List<JsonObject> tokensOf(int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject token : tokens) if (server.accounts.holderOf(token.get("tokenUser").getAsInt()) == userId) list.add(token);
        return list;
    }

    /** Today's live tokens and those booked for later days. */
    private Object appointments(LocalServer.Request r) {
        JsonArray live = new JsonArray(), upcoming = new JsonArray();
        for (JsonObject token : tokensOf(server.accounts.userId(r))) {
            if (!live(token)) continue;
            int day = token.get("joinDate").getAsString().compareTo(today());
            if (day == 0) live.add(token);
            else if (day > 0) upcoming.add(token);
        }
        JsonObject list = new JsonObject();
        list.add("liveTokens", live);
        list.add("upcomingTokens", upcoming);
        return list;
    }

    /** Past tokens of the user with the mobile number: earlier days, or finished today. */
    private Object history(LocalServer.Request r) {
        List<JsonObject> past = new ArrayList<>();
        for (JsonObject token : tokensOf(server.accounts.userByMobile(r.require("mobile")).get("userId").getAsInt())) {
            if (token.get("joinDate").getAsString().compareTo(today()) < 0 || !live(token)) past.add(token);
        }
        return past;
    }

    /** The businesses the user has had tokens at, most recent first. */
    private Object visitedBusinesses(LocalServer.Request r) {
        List<JsonObject> rows = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        List<JsonObject> mine = tokensOf(server.accounts.userId(r));
        for (int i = mine.size() - 1; i >= 0; i--) {
            int businessId = mine.get(i).get("businessId").getAsInt();
            if (seen.contains(businessId)) continue;
            seen.add(businessId);
            JsonObject row = server.catalog.businessRow(server.catalog.business(businessId));
            rows.add(obj("businessId", businessId, "businessName", row.get("businessName").getAsString(),
                    "locationName", row.get("location").getAsString(), "tags", row.get("tags").getAsString(),
                    "profileImage", row.get("image").getAsString(), "enablePayments", row.get("enablePayments").getAsInt(),
                    "cityName", server.catalog.city(row.get("cityId").getAsInt()).get("cityName").getAsString()));
        }
        return rows;
    }
}
