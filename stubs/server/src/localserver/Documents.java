// Part of the local server stand-in: prescriptions: uploads, the list, edits, deletes and the tier's limit.
package localserver;

class Documents {

    private final LocalServer server;

    Documents(LocalServer server) {
        this.server = server;
    }
}
