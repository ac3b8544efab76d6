// Part of the local server stand-in: cities, languages, categories and tags, the app config, the
// business search, a business's queues, bookmarks, queue Wi-Fi and suggested places, all
// computed from the seed data and what users send.
package localserver;

import static localserver.LocalServer.obj;
import static localserver.LocalServer.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Catalog {

    private final LocalServer server;
    /** Bookmarked queues, as "userId:queueId". */
    private final Set<String> favorites = new java.util.LinkedHashSet<>();
    /** Businesses and places users suggested. */
    final List<JsonObject> suggestions = new ArrayList<>();

    Catalog(LocalServer server) {
        this.server = server;
        server.route("GET", "/city/config", r -> cities());
        server.route("GET", "/app/config", this::appConfig);
        server.route("GET", "/city/languages", r -> languages(r.requireInt("cityId")));
        server.route("GET", "/business/category", r -> categories());
        server.route("GET", "/business/category/tags", r -> tags(null));
        server.route("GET", "/user/business/search", this::search);
        server.route("GET", "/user/business/autocomplete", this::autocomplete);
        server.route("GET", "/user/favorite", this::bookmarks);
        server.route("POST", "/user/favorite", this::bookmark);
        server.route("GET", "/user/queue/search", this::businessQueues);
        server.route("GET", "/queue/wifi", r -> objects(queue(r.requireInt("queueId")).getAsJsonArray("wifi")));
        server.route("POST", "/user/preference/suggest", this::suggest);
    }

    List<JsonObject> cities() {
        List<JsonObject> cities = new ArrayList<>();
        for (JsonObject city : objects(server.seed.getAsJsonArray("cities"))) {
            List<JsonObject> categories = new ArrayList<>();
            for (JsonObject category : categories()) {
                category.addProperty("cityId", city.get("cityId").getAsInt());
                categories.add(category);
            }
            cities.add(obj("cityId", city.get("cityId").getAsInt(), "cityName", city.get("cityName").getAsString(),
                    "categories", categories));
        }
        return cities;
    }

    List<JsonObject> categories() {
        List<JsonObject> categories = new ArrayList<>();
        for (JsonObject category : objects(server.seed.getAsJsonArray("categories"))) {
            JsonObject copy = category.deepCopy();
            copy.remove("tagIds");
            copy.addProperty("categoryStatus", 1);
            copy.add("tags", server.gson.toJsonTree(tags(category.getAsJsonArray("tagIds"))));
            categories.add(copy);
        }
        return categories;
    }

    /** All tags, or those with the given ids in that order. */
    List<JsonObject> tags(JsonArray ids) {
        List<JsonObject> all = objects(server.seed.getAsJsonArray("tags"));
        if (ids == null) return all;
        List<JsonObject> picked = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            for (JsonObject tag : all) if (tag.get("tagId").getAsInt() == ids.get(i).getAsInt()) picked.add(tag);
        }
        return picked;
    }

    String tagNames(JsonArray ids) {
        List<String> names = new ArrayList<>();
        for (JsonObject tag : tags(ids)) names.add(tag.get("tagName").getAsString());
        return String.join(", ", names);
    }

    JsonObject city(int cityId) {
        for (JsonObject city : objects(server.seed.getAsJsonArray("cities"))) {
            if (city.get("cityId").getAsInt() == cityId) return city;
        }
        throw new LocalServer.ApiError(404, "City not found");
    }

    List<JsonObject> languages(int cityId) {
        JsonArray ids = city(cityId).getAsJsonArray("languageIds");
        List<JsonObject> languages = new ArrayList<>();
        for (JsonObject language : objects(server.seed.getAsJsonArray("languages"))) {
            if (ids.contains(language.get("languageId"))) {
                JsonObject copy = language.deepCopy();
                copy.addProperty("cityId", cityId);
                languages.add(copy);
            }
        }
        return languages;
    }

    /**
     * The app's version against the oldest one still served: older ones must update. The users of
     * a version named in logoutVersions are logged out; the answer then names that version.
     */
    private Object appConfig(LocalServer.Request r) {
        JsonObject config = server.seed.getAsJsonObject("appConfig");
        String version = r.get("version");
        int forceUpdate = version != null && compareVersions(version, config.get("minVersion").getAsString()) < 0 ? 1 : 0;
        int forceLogout = version != null && config.getAsJsonArray("logoutVersions").contains(new JsonPrimitive(version)) ? 1 : 0;
        return new LocalServer.Bare(obj("forceUpdate", forceUpdate, "forceLogout", forceLogout,
                "version", forceLogout == 1 ? version : config.get("version").getAsString()));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    List<JsonObject> businesses() {
        return objects(server.seed.getAsJsonArray("businesses"));
    }

    JsonObject business(int businessId) {
        for (JsonObject business : businesses()) {
            if (business.get("businessId").getAsInt() == businessId) return business;
        }
        throw new LocalServer.ApiError(404, "Business not found");
    }

    /** The queue with the id, with its business under "business". */
    JsonObject queue(int queueId) {
        for (JsonObject business : businesses()) {
            for (JsonObject queue : objects(business.getAsJsonArray("queues"))) {
                if (queue.get("queueId").getAsInt() == queueId) {
                    JsonObject copy = queue.deepCopy();
                    copy.add("business", business);
                    return copy;
                }
            }
        }
        throw new LocalServer.ApiError(404, "Queue not found");
    }

    static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    /** A search or autocomplete row: the business with what its queues offer. */
    JsonObject businessRow(JsonObject business) {
        JsonArray tagIds = new JsonArray();
        int payments = 0;
        List<JsonObject> queues = objects(business.getAsJsonArray("queues"));
        for (JsonObject queue : queues) {
            for (int i = 0; i < queue.getAsJsonArray("tagIds").size(); i++) {
                if (!tagIds.contains(queue.getAsJsonArray("tagIds").get(i))) tagIds.add(queue.getAsJsonArray("tagIds").get(i));
            }
            payments = Math.max(payments, intOf(queue, "enablePayments"));
        }
        JsonObject first = queues.get(0);
        return obj("businessId", intOf(business, "businessId"), "businessName", business.get("businessName").getAsString(),
                "address", business.get("address").getAsString(), "location", business.get("location").getAsString(),
                "cityId", intOf(business, "cityId"), "businessLatitude", business.get("latitude").getAsString(),
                "businessLongitude", business.get("longitude").getAsString(), "mobile", business.get("mobile").getAsString(),
                "image", business.get("image").getAsString(), "tags", tagNames(tagIds), "openQueues", queues.size(),
                "enablePayments", payments, "forcePayment", intOf(first, "forcePayment"),
                "fenritecCertified", intOf(first, "fenritecCertified"), "isFavorite", 0, "verticalType", "clinic");
    }

    private boolean hasTag(JsonObject business, Set<Integer> tags) {
        if (tags.isEmpty()) return true;
        for (JsonObject queue : objects(business.getAsJsonArray("queues"))) {
            for (int i = 0; i < queue.getAsJsonArray("tagIds").size(); i++) {
                if (tags.contains(queue.getAsJsonArray("tagIds").get(i).getAsInt())) return true;
            }
        }
        return false;
    }

    private static Set<Integer> ids(String commaList) {
        Set<Integer> ids = new HashSet<>();
        if (commaList != null) {
            for (String id : commaList.split(",")) if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        }
        return ids;
    }

    /**
     * The city's businesses with any of the tags asked for, nearest first when a position is
     * given, a page at a time.
     */
    private Object search(LocalServer.Request r) {
        int cityId = r.requireInt("cityId");
        Set<Integer> tags = ids(r.get("tags"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject business : businesses()) {
            if (intOf(business, "cityId") == cityId && hasTag(business, tags)) found.add(business);
        }
        String latitude = r.get("latitude"), longitude = r.get("longitude");
        if (latitude != null && longitude != null) {
            double lat = Double.parseDouble(latitude), lon = Double.parseDouble(longitude);
            found.sort(Comparator.comparingDouble(b -> Math.hypot(b.get("latitude").getAsDouble() - lat,
                    b.get("longitude").getAsDouble() - lon)));
        }
        int limit = Math.max(1, r.getInt("limit", 10)), page = Math.max(1, r.getInt("page", 1));
        List<JsonObject> rows = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) rows.add(businessRow(found.get(i)));
        return rows;
    }

    /** Businesses of the city whose name, place or specialty contains every word typed. */
    private Object autocomplete(LocalServer.Request r) {
        String text = r.require("searchText").toLowerCase();
        String cityId = r.get("cityId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject business : businesses()) {
            if (cityId != null && intOf(business, "cityId") != Integer.parseInt(cityId)) continue;
            JsonObject row = businessRow(business);
            StringBuilder queueNames = new StringBuilder();
            for (JsonObject queue : objects(business.getAsJsonArray("queues"))) queueNames.append(' ').append(queue.get("queueName").getAsString());
            String haystack = (row.get("businessName").getAsString() + " " + row.get("location").getAsString() + " "
                    + row.get("tags").getAsString() + queueNames).toLowerCase();
            if (Arrays.stream(text.split("\\s+")).allMatch(haystack::contains)) rows.add(row);
        }
        return rows;
    }

    boolean isFavorite(int userId, int queueId) {
        return favorites.contains(userId + ":" + queueId);
    }

    /** Status 1 bookmarks the queue for the user, 0 removes the bookmark. */
    private Object bookmark(LocalServer.Request r) {
        int userId = server.accounts.userId(r);
        int queueId = intOf(queue(r.requireInt("queueId")), "queueId");
        if (r.requireInt("status") == 1) favorites.add(userId + ":" + queueId);
        else favorites.remove(userId + ":" + queueId);
        return null;
    }

    /** The user's bookmarked queues, newest first. */
    private Object bookmarks(LocalServer.Request r) {
        int userId = server.accounts.userId(r);
        List<JsonObject> rows = new ArrayList<>();
        for (String favorite : favorites) {
            if (!favorite.startsWith(userId + ":")) continue;
            JsonObject queue = queue(Integer.parseInt(favorite.split(":")[1]));
            JsonObject business = queue.getAsJsonObject("business");
            rows.add(0, obj("businessId", intOf(business, "businessId"), "businessName", business.get("businessName").getAsString(),
                    "queueName", queue.get("queueName").getAsString(), "locationName", business.get("location").getAsString(),
                    "cityName", city(intOf(business, "cityId")).get("cityName").getAsString(),
                    "tags", tagNames(queue.getAsJsonArray("tagIds")), "profileImage", business.get("image").getAsString(),
                    "enablePayments", intOf(queue, "enablePayments")));
        }
        return rows;
    }

    /** The business's queues as the app lists them, each marked when the user bookmarked it. */
    private Object businessQueues(LocalServer.Request r) {
        JsonObject business = business(r.requireInt("businessId"));
        int userId = r.getInt("userId", 0);
        List<JsonObject> queues = new ArrayList<>();
        for (JsonObject queue : objects(business.getAsJsonArray("queues"))) {
            queues.add(obj("queueId", intOf(queue, "queueId"), "queueName", queue.get("queueName").getAsString(),
                    "queueStatus", 1, "tags", tagNames(queue.getAsJsonArray("tagIds")),
                    "timings", queue.has("timings") ? queue.get("timings").getAsString() : null,
                    "enableAdvanceBooking", intOf(queue, "enableAdvanceBooking"),
                    "advanceBookingDays", intOf(queue, "advanceBookingDays"), "queuingSystem", intOf(queue, "queuingSystem"),
                    "enablePayments", intOf(queue, "enablePayments"), "forcePayment", intOf(queue, "forcePayment"),
                    "isFavorite", isFavorite(userId, intOf(queue, "queueId")) ? 1 : 0,
                    "profileImage", business.get("image").getAsString(), "locationName", business.get("location").getAsString()));
        }
        return obj("businessQueues", queues, "action", new ArrayList<>());
    }

    /** Keeps a user's suggestion of a business or place and passes it on to the team. */
    private Object suggest(LocalServer.Request r) {
        JsonObject user = server.accounts.user(r.requireInt("userId"));
        String info = r.require("info");
        if (info.length() < 3) throw new LocalServer.ApiError(400, "Please enter a valid name");
        JsonObject suggestion = obj("userId", user.get("userId").getAsInt(), "info", info, "contact", r.get("contact"),
                "otherInfo", r.get("otherInfo"));
        suggestions.add(suggestion);
        server.log("Suggestion from user " + user.get("userId").getAsInt() + ": " + server.gson.toJson(suggestion));
        return null;
    }
}
