// Part of the local server stand-in: a queue's live feed and its Pusher-protocol websocket channel.
// Each queue keeps the day's feed items (the queue started, tokens booked, called, cancelled);
// a new item is also published as the "queue-feed" event on the queue's channel, to every
// client subscribed there (ws://127.0.0.1:<port>/app/<key>, Pusher protocol 7).
package localserver;

import static localserver.LocalServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Feed {

    private final LocalServer server;
    /** The day's items of each queue, oldest first, by "queueId:date". */
    private final Map<String, List<JsonObject>> items = new HashMap<>();
    private final Channels channels = new Channels();

    Feed(LocalServer server) {
        this.server = server;
        server.route("GET", "/queue/feed", this::feed);
        channels.setReuseAddr(true);
        channels.start();
        try {
            if (!channels.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("websocket did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the app's Pusher client is pointed (the setting fenritec.pusher.host). */
    public String pusherHost() {
        return "127.0.0.1:" + channels.getPort();
    }

    /** Whether a client listens on the queue's channel now. */
    public boolean hasSubscribers(int queueId) {
        for (Set<String> subscribed : channels.subscriptions.values()) if (subscribed.contains(channel(queueId))) return true;
        return false;
    }

    void stop() {
        try {
            channels.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String channel(int queueId) {
        return "queue-" + queueId;
    }

    private List<JsonObject> today(int queueId) {
        return items.computeIfAbsent(queueId + ":" + Bookings.today(), k -> new ArrayList<>());
    }

    /** A queue is live once it has started today. */
    boolean started(int queueId) {
        for (JsonObject item : today(queueId)) {
            if (item.getAsJsonObject("feedItemDetails").get("type").getAsString().equals("queue_start")) return true;
        }
        return false;
    }

    /** Adds an item to the queue's feed and publishes it on the queue's channel. */
    void publish(int queueId, String type, String message) {
        JsonObject item = obj("timestamp", System.currentTimeMillis(), "feedItemDetails", obj("type", type, "message", message));
        today(queueId).add(item);
        // the app reads the event's data as an escaped JSON string in quotes
        channels.publish(channel(queueId), "queue-feed", server.gson.toJson(server.gson.toJson(item)));
    }

    private Object feed(LocalServer.Request r) {
        int queueId = Catalog.intOf(server.catalog.queue(r.requireInt("queueId")), "queueId");
        return obj("channel", channel(queueId), "feedItems", today(queueId));
    }

    private class Channels extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
        private int nextSocket = 1;

        Channels() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        private String message(String event, String channel, String data) {
            return server.gson.toJson(obj("event", event, "channel", channel, "data", data));
        }

        void publish(String channel, String event, String data) {
            for (Map.Entry<WebSocket, Set<String>> entry : subscriptions.entrySet()) {
                if (entry.getValue().contains(channel) && entry.getKey().isOpen()) entry.getKey().send(message(event, channel, data));
            }
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // Only the "/app/" prefix is checked here, so any app key and any protocol version
            // connect. Pusher instead closes the connection with code 4001 when the app key is
            // unknown.
            if (!handshake.getResourceDescriptor().startsWith("/app/")) {
                socket.close(4001, "No such app");
                return;
            }
            subscriptions.put(socket, ConcurrentHashMap.newKeySet());
            String socketId;
            synchronized (this) {
                socketId = nextSocket++ + "." + server.random.nextInt(1000000);
            }
            socket.send(message("pusher:connection_established", null,
                    server.gson.toJson(obj("socket_id", socketId, "activity_timeout", 120))));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message = new JsonParser().parse(text).getAsJsonObject();
            String event = message.get("event").getAsString();
            JsonElement data = message.get("data");
            if (data != null && data.isJsonPrimitive()) data = new JsonParser().parse(data.getAsString());
            Set<String> channels = subscriptions.get(socket);
            if (event.equals("pusher:ping")) {
                socket.send(message("pusher:pong", null, "{}"));
            } else if (event.equals("pusher:subscribe") && channels != null) {
                // The channel is subscribed without reading any auth field, whatever its name.
                // Pusher instead requires a valid signature before it subscribes a client to a
                // private- or presence- channel.
                String channel = data.getAsJsonObject().get("channel").getAsString();
                channels.add(channel);
                socket.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
            } else if (event.equals("pusher:unsubscribe") && channels != null) {
                channels.remove(data.getAsJsonObject().get("channel").getAsString());
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            subscriptions.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            server.log("websocket: " + e);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
