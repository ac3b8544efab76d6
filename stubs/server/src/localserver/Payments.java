// Part of the local server stand-in: charges, split payments through the billing stand-ins, payment history.
package localserver;

class Payments {

    private final LocalServer server;

    Payments(LocalServer server) {
        this.server = server;
    }
}
