// Part of the local server stand-in: push registration and delivery reports.
package localserver;

class Devices {

    private final LocalServer server;

    Devices(LocalServer server) {
        this.server = server;
    }
}
