// Part of the local server stand-in: a token's live status, cancel and reschedule, notifications and check-in.
package localserver;

class Tokens {

    private final LocalServer server;

    Tokens(LocalServer server) {
        this.server = server;
    }
}
