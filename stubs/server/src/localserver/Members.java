// Part of the local server stand-in: family members, profile verification and the account's devices.
package localserver;

class Members {

    private final LocalServer server;

    Members(LocalServer server) {
        this.server = server;
    }
}
