// Part of the local server stand-in: prescriptions: uploads, the list, edits, deletes and the tier's limit.
// Uploaded files are kept in memory and served, as a storage host would, at /files/documents/<id>.jpg.
package localserver;

import static localserver.LocalServer.obj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Documents {

    static final int PRESCRIPTION_LIMIT = 389;

    private final LocalServer server;
    final List<JsonObject> documents = new ArrayList<>();
    final Map<Integer, byte[]> files = new HashMap<>();
    private int nextDocumentId = 7001;

    Documents(LocalServer server) {
        this.server = server;
        server.route("POST", "/user/document", this::upload);
        server.route("GET", "/user/documents", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject document : mine(r)) list.add(answer(document));
            return list;
        });
        server.route("POST", "/user/document/{documentId}", this::edit);
        server.route("DELETE", "/user/document/{documentId}", r -> {
            JsonObject document = document(r);
            documents.remove(document);
            files.remove(document.get("documentId").getAsInt());
            return answer(document);
        });
        server.http.createContext("/files/documents/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/documents/".length());
            byte[] file = null;
            try {
                file = file(Integer.parseInt(name.replace(".jpg", "")));
            } catch (NumberFormatException ignored) {
                // no such file
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null) out.write(file);
            }
        });
    }

    /** The documents the user holds, for tests. */
    public List<JsonObject> of(int userId) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (server) {
            for (JsonObject document : documents) if (document.get("userId").getAsInt() == userId) list.add(document);
        }
        return list;
    }

    /** A stored file, for tests. */
    public byte[] file(int documentId) {
        synchronized (server) {
            return files.get(documentId);
        }
    }

    /** The user's documents, oldest first. */
    private List<JsonObject> mine(LocalServer.Request r) {
        return of(server.accounts.userId(r));
    }

    /** The document in the path, when it is the user's. */
    private JsonObject document(LocalServer.Request r) {
        int documentId = r.requireInt("documentId");
        for (JsonObject document : mine(r)) if (document.get("documentId").getAsInt() == documentId) return document;
        throw new LocalServer.ApiError(404, "Prescription not found");
    }

    /** Stores the photo and its record; a user's tier allows so many prescriptions. */
    private Object upload(LocalServer.Request r) {
        Map<String, byte[]> parts = multipart(r);
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey().equals("file")) continue;
            // Retrofit sends the values that are not strings JSON-encoded: 5, "text"
            String text = new String(part.getValue(), StandardCharsets.UTF_8);
            try {
                r.body.add(part.getKey(), new JsonParser().parse(text));
            } catch (RuntimeException e) {
                r.body.addProperty(part.getKey(), text);
            }
        }
        JsonObject user = server.accounts.user(r.requireInt("userId"));
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) throw new LocalServer.ApiError(400, "file is required");
        int limit = server.accounts.tierOf(user).get("prescriptionLimit").getAsInt();
        if (mine(r).size() >= limit) {
            throw new LocalServer.ApiError(PRESCRIPTION_LIMIT, "You have reached the limit of " + limit + " prescriptions");
        }
        int documentId = nextDocumentId++;
        JsonObject document = obj("documentId", documentId, "userId", user.get("userId").getAsInt(),
                "createdOn", System.currentTimeMillis());
        link(document, r);
        documents.add(document);
        files.put(documentId, file);
        return answer(document);
    }

    /** Links the document to a token of the user, or unlinks it when no token is given. */
    private Object edit(LocalServer.Request r) {
        JsonObject document = document(r);
        link(document, r);
        return answer(document);
    }

    private void link(JsonObject document, LocalServer.Request r) {
        document.remove("tokenId");
        document.remove("queueId");
        if (r.get("tokenId") != null) {
            JsonObject token = server.bookings.token(r.requireInt("tokenId"));
            if (server.accounts.holderOf(token.get("tokenUser").getAsInt()) != document.get("userId").getAsInt()) {
                throw new LocalServer.ApiError(404, "Token not found");
            }
            document.addProperty("tokenId", token.get("tokenId").getAsInt());
            document.addProperty("queueId", token.get("queueId").getAsInt());
        }
        String comment = r.get("comment");
        if (comment != null) document.addProperty("comment", comment);
    }

    /** What the app reads: the record with its token's number and queue, and the file's address. */
    private JsonObject answer(JsonObject document) {
        JsonObject answer = document.deepCopy();
        if (document.has("tokenId")) {
            JsonObject token = server.bookings.token(document.get("tokenId").getAsInt());
            answer.addProperty("tokenNumber", token.get("tokenNumber").getAsInt());
            answer.addProperty("queueName", token.get("queueName").getAsString());
        }
        answer.addProperty("documentUrl", "http://127.0.0.1:" + server.port() + "/files/documents/"
                + document.get("documentId").getAsInt() + ".jpg");
        return answer;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(LocalServer.Request r) {
        int at = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/form-data") || at < 0) {
            throw new LocalServer.ApiError(400, "A multipart/form-data body is required");
        }
        byte[] delimiter = ("--" + r.contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(r.raw, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(r.raw, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(r.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(r.raw, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)),
                        Arrays.copyOfRange(r.raw, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
