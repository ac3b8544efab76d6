// Part of the local server stand-in: a queue's live feed and its Pusher-protocol websocket channel.
package localserver;

class Feed {

    private final LocalServer server;

    Feed(LocalServer server) {
        this.server = server;
    }
}
