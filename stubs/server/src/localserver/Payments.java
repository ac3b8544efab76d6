// Part of the local server stand-in: charges, split payments through the billing stand-ins, payment history.
// The server can't ask a gateway, so a bill is paid only when the confirm carries the gateway's own
// success status and payment id (as the billing stand-ins give them to the app); anything else is
// recorded as a failed attempt and changes nothing.
package localserver;

import static localserver.Catalog.intOf;
import static localserver.LocalServer.obj;
import static localserver.LocalServer.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Payments {

    static final int NOT_PAYABLE = 371, NO_BILL = 372, BAD_MODE = 373, BAD_AMOUNT = 374;

    /** The modes the gateways take: net banking and cards through Razorpay, the wallet through Paytm. */
    static final List<JsonObject> MODES = List.of(
            obj("paymentModeId", 1, "paymentModeCode", "NB", "paymentModeName", "Net banking", "gatewayName", "razorpay", "countryId", 1),
            obj("paymentModeId", 2, "paymentModeCode", "CC", "paymentModeName", "Credit card", "gatewayName", "razorpay", "countryId", 1),
            obj("paymentModeId", 3, "paymentModeCode", "DC", "paymentModeName", "Debit card", "gatewayName", "razorpay", "countryId", 1),
            obj("paymentModeId", 4, "paymentModeCode", "PAYTM", "paymentModeName", "Paytm wallet", "gatewayName", "paytm", "countryId", 1));

    private final LocalServer server;
    final List<JsonObject> bills = new ArrayList<>();
    private int nextBillingId = 9001, nextInvoiceId = 1;

    Payments(LocalServer server) {
        this.server = server;
        server.route("GET", "/user/payment/refund/policy", r -> refundPolicy(payable(r.requireInt("queueId"))));
        server.route("GET", "/split/payment/charges", this::charges);
        server.route("POST", "/split/payment/create", this::create);
        server.route("POST", "/split/payment/verify", this::verify);
        server.route("POST", "/split/payment/confirm", this::confirm);
        server.route("GET", "/user/payments/all", this::history);
        server.route("GET", "/user/offers", this::offers);
        server.http.createContext("/invoice/", this::invoice);
    }

    private JsonObject payable(int queueId) {
        JsonObject queue = server.catalog.queue(queueId);
        if (intOf(queue, "enablePayments") != 1) throw new LocalServer.ApiError(NOT_PAYABLE, "This clinic takes no online payments");
        return queue;
    }

    /** Cancelling before the queue's threshold refunds the charges in full; later, nothing. */
    private Object refundPolicy(JsonObject queue) {
        int hours = intOf(queue, "cancellationThreshold");
        return List.of(obj("timeLimit", "More than " + hours + " hours before", "refundAmount", "Full refund"),
                obj("timeLimit", "Within " + hours + " hours", "refundAmount", "No refund"));
    }

    private static double grandTotal(JsonObject queue) {
        double total = 0;
        for (JsonObject charge : objects(queue.getAsJsonArray("charges"))) total += charge.get("amount").getAsDouble();
        return total;
    }

    /** A queue's service charges and modes; a queue without fixed charges lets the user enter the amount. */
    private Object charges(LocalServer.Request r) {
        List<JsonObject> modes = new ArrayList<>(), services = new ArrayList<>();
        JsonObject queue = r.get("queueId") == null ? null : payable(r.requireInt("queueId"));
        for (JsonObject mode : MODES) {
            if (mode.get("countryId").getAsInt() == r.getInt("countryId", 1) && (queue == null || !queue.has("paymentModes")
                    || queue.getAsJsonArray("paymentModes").contains(mode.get("paymentModeCode")))) modes.add(mode);
        }
        if (queue != null) for (JsonObject charge : objects(queue.getAsJsonArray("charges"))) {
            services.add(obj("serviceName", charge.get("billingHead").getAsString(), "serviceCost", charge.get("amount").getAsDouble()));
        }
        return obj("paymentModes", modes, "serviceCharges", services, "grandTotal", queue == null ? 0 : grandTotal(queue),
                "enterAmountFlag", queue != null && services.isEmpty() ? 1 : 0);
    }

    /** Whether a paid bill already covers the token's service charges. */
    private boolean servicePaid(int tokenId) {
        for (JsonObject bill : bills) {
            if (intOf(bill, "tokenId") == tokenId && intOf(bill, "isPaid") == 1 && bill.get("service").getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * One unpaid bill per charge, with the server's own total: a tier's offer price, the queue's
     * service charges while the token (or the held slot) owes them, else the amount the user entered.
     */
    private Object create(LocalServer.Request r) {
        JsonObject user = server.accounts.user(r.requireInt("customerId"));
        int userId = user.get("userId").getAsInt(), tokenId = r.getInt("tokenId", 0);
        List<JsonObject> details = new ArrayList<>(), amounts = new ArrayList<>();
        if (!r.body.has("charges") || r.body.getAsJsonArray("charges").size() == 0) throw new LocalServer.ApiError(BAD_AMOUNT, "Nothing to pay");
        for (JsonObject charge : objects(r.body.getAsJsonArray("charges"))) {
            String head = charge.get("billingHead").getAsString();
            double amount = charge.get("amount").getAsDouble(), total;
            JsonObject bill = obj("billingId", nextBillingId, "billingHead", head, "billingType", 1, "customerId", userId,
                    "tokenId", 0, "queueId", 0, "isPaid", 0, "service", false);
            if (head.equals("freemium")) {
                JsonObject tier = null;
                for (JsonObject t : objects(server.seed.getAsJsonArray("tiers"))) {
                    if (t.get("offerPrice").getAsDouble() > 0 && t.get("offerPrice").getAsDouble() == amount) tier = t;
                }
                if (tier == null) throw new LocalServer.ApiError(BAD_AMOUNT, "No plan has this price");
                if (tier.get("name").getAsString().equals(user.get("tier").getAsString())) {
                    throw new LocalServer.ApiError(BAD_AMOUNT, "You already hold this plan");
                }
                bill.addProperty("tier", tier.get("name").getAsString());
                total = amount;
            } else if (head.equals("business")) {
                JsonObject queue = payable(r.requireInt("queueId"));
                bill.addProperty("queueId", intOf(queue, "queueId"));
                bill.addProperty("queueName", queue.get("queueName").getAsString());
                if (tokenId != 0) {
                    JsonObject token = server.bookings.token(tokenId);
                    if (server.accounts.holderOf(token.get("tokenUser").getAsInt()) != userId || token.get("queueId").getAsInt() != intOf(queue, "queueId")) {
                        throw new LocalServer.ApiError(404, "Token not found");
                    }
                } else if (!server.bookings.holds.containsKey(userId + ":" + intOf(queue, "queueId"))) {
                    throw new LocalServer.ApiError(Bookings.NO_HOLD, "The slot is no longer held. Please book again.");
                }
                bill.addProperty("tokenId", tokenId);
                if (queue.has("charges") && (tokenId == 0 || !servicePaid(tokenId))) {
                    bill.addProperty("service", true);
                    total = grandTotal(queue);
                } else {
                    total = amount;
                }
            } else {
                throw new LocalServer.ApiError(400, "Unknown billing head " + head);
            }
            if (total <= 0) throw new LocalServer.ApiError(BAD_AMOUNT, "Please enter a valid amount");
            bill.addProperty("amount", total);
            bill.addProperty("total", total);
            bills.add(bill);
            nextBillingId++;
            details.add(obj("billingDetailsId", bill.get("billingId").getAsInt(), "billingId", bill.get("billingId").getAsInt(),
                    "tokenId", tokenId, "billingType", 1, "amount", total, "tax", 0, "total", total, "billName", head,
                    "customerType", r.getInt("customerType", 1), "customerId", userId, "queueId", intOf(bill, "queueId"), "billingHead", head));
            amounts.add(obj("billingId", bill.get("billingId").getAsInt(), "billingHead", head, "total", total, "tax", 0,
                    "grandTotal", total, "discountAmount", 0, "enterAmountFlag", 0));
        }
        return obj("billingDetails", details, "paymentAmounts", amounts);
    }

    /** The customer's unpaid bills named in the request's charges, at the totals the server set. */
    private List<JsonObject> billsOf(LocalServer.Request r, int userId) {
        List<JsonObject> found = new ArrayList<>();
        if (r.body.has("charges")) for (JsonObject charge : objects(r.body.getAsJsonArray("charges"))) {
            for (JsonObject bill : bills) {
                if (bill.get("billingId").getAsInt() == intOf(charge, "billingId") && intOf(bill, "customerId") == userId
                        && intOf(bill, "isPaid") == 0) {
                    if (bill.get("total").getAsDouble() != charge.get("amount").getAsDouble()) {
                        throw new LocalServer.ApiError(BAD_AMOUNT, "The amount does not match the bill");
                    }
                    found.add(bill);
                }
            }
        }
        if (found.isEmpty()) throw new LocalServer.ApiError(NO_BILL, "No unpaid bill to pay");
        return found;
    }

    /** Opens a gateway order for the bills in the chosen mode. */
    private Object verify(LocalServer.Request r) {
        JsonObject mode = null;
        for (JsonObject m : MODES) if (m.get("paymentModeId").getAsInt() == r.getInt("paymentMode", 0)) mode = m;
        if (mode == null) throw new LocalServer.ApiError(BAD_MODE, "Please select a payment mode");
        String gateway = mode.get("gatewayName").getAsString();
        String orderId = gateway.equals("razorpay") ? "order_" + server.newCode(14) : "ORD" + server.newCode(12);
        for (JsonObject bill : billsOf(r, r.requireInt("customerId"))) {
            bill.addProperty("gatewayOrderId", orderId);
            bill.addProperty("paymentGateway", gateway);
            bill.addProperty("paymentMode", mode.get("paymentModeCode").getAsString());
        }
        return obj("gatewayOrderId", orderId);
    }

    /** What each gateway reports for a payment it took, with the form of its payment ids. */
    static boolean paidByGateway(String gateway, String status, String paymentId) {
        if (paymentId == null) return false;
        if (gateway.equals("razorpay")) return (status.equals("authorized") || status.equals("captured")) && paymentId.matches("pay_\\w{14}");
        return gateway.equals("paytm") && status.equals("TXN_SUCCESS") && paymentId.matches("\\d{20}");
    }

    /**
     * Records the gateway's answer for the order. Only a paid answer marks the bills paid: the held
     * slot becomes the token, a token's later payment counts as its online amount, and a plan's
     * purchase becomes the user's tier. The answer carries the token.
     */
    private Object confirm(LocalServer.Request r) {
        String orderId = r.require("gatewayOrderId");
        List<JsonObject> paying = new ArrayList<>();
        for (JsonObject bill : bills) {
            if (orderId.equals(bill.has("gatewayOrderId") ? bill.get("gatewayOrderId").getAsString() : null)) paying.add(bill);
        }
        if (paying.isEmpty()) throw new LocalServer.ApiError(NO_BILL, "No payment was started for this order");
        String gateway = paying.get(0).get("paymentGateway").getAsString();
        String status = r.get("paymentStatus") == null ? "" : r.get("paymentStatus"), paymentId = r.get("paymentGatewayId");
        if (!gateway.equals(r.get("paymentGateway")) || !paidByGateway(gateway, status, paymentId)) {
            for (JsonObject bill : paying) bill.addProperty("lastStatus", "failed");
            server.log("Order " + orderId + " not paid: " + status);
            return obj();
        }
        JsonObject token = null;
        for (JsonObject bill : paying) {
            if (intOf(bill, "isPaid") != 0) continue;
            int userId = intOf(bill, "customerId");
            if (bill.get("billingHead").getAsString().equals("freemium")) {
                JsonObject user = server.accounts.user(userId);
                user.addProperty("tier", bill.get("tier").getAsString());
                user.addProperty("purchaseDate", System.currentTimeMillis());
            } else if (intOf(bill, "tokenId") == 0) {
                token = server.bookings.tokenForHold(userId, intOf(bill, "queueId"));
                bill.addProperty("tokenId", token.get("tokenId").getAsInt());
            } else {
                token = server.bookings.token(intOf(bill, "tokenId"));
                token.addProperty("onlineAmount", intOf(token, "onlineAmount") + (int) bill.get("total").getAsDouble());
            }
            int invoiceId = nextInvoiceId++;
            bill.addProperty("isPaid", 1);
            bill.addProperty("lastStatus", status);
            bill.addProperty("paymentGatewayId", paymentId);
            bill.addProperty("paymentBank", r.get("paymentBank"));
            bill.addProperty("invoiceId", invoiceId);
            bill.addProperty("invoiceDate", Bookings.today());
            bill.addProperty("invoiceLink", "http://127.0.0.1:" + server.port() + "/invoice/" + invoiceId);
            server.log("Bill " + bill.get("billingId") + " paid by " + paymentId + ": " + bill.get("total"));
        }
        return obj("token", token);
    }

    /** A user's paid and refunded bills, newest first. */
    private Object history(LocalServer.Request r) {
        int userId = server.accounts.userId(r);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject bill : bills) {
            if (intOf(bill, "customerId") != userId || intOf(bill, "isPaid") == 0) continue;
            JsonObject token = intOf(bill, "tokenId") == 0 ? new JsonObject() : server.bookings.token(intOf(bill, "tokenId"));
            rows.add(0, obj("billingId", intOf(bill, "billingId"), "invoiceId", intOf(bill, "invoiceId"), "tokenId", intOf(bill, "tokenId"),
                    "billingHead", bill.get("billingHead").getAsString(), "total", bill.get("total").getAsDouble(), "refundAmount", 0,
                    "invoiceDate", bill.get("invoiceDate").getAsString(), "isPaid", intOf(bill, "isPaid"), "billingType", 1,
                    "queueId", intOf(bill, "queueId"), "queueName", bill.has("queueName") ? bill.get("queueName").getAsString() : null,
                    "joinDate", token.has("joinDate") ? token.get("joinDate").getAsString() : null,
                    "joinTime", token.has("joinTime") ? token.get("joinTime").getAsString() : null));
        }
        return obj("userTransactions", rows);
    }

    /** The payment summaries of a token's paid and refunded bills, as the token answers carry them. */
    List<JsonObject> summaries(int tokenId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject bill : bills) {
            if (intOf(bill, "tokenId") != tokenId || intOf(bill, "isPaid") == 0) continue;
            list.add(obj("billingId", intOf(bill, "billingId"), "billingType", 1, "isPaid", intOf(bill, "isPaid"),
                    "amount", bill.get("amount").getAsDouble(), "total", bill.get("total").getAsDouble(),
                    "invoiceDate", bill.get("invoiceDate").getAsString(), "invoiceLink", bill.get("invoiceLink").getAsString(),
                    "paymentGateway", bill.get("paymentGateway").getAsString(), "paymentGatewayId", bill.get("paymentGatewayId").getAsString()));
        }
        return list;
    }

    /** The offers; their codes and links go only to a user whose tier has the DISCOUNTS feature. */
    private Object offers(LocalServer.Request r) {
        boolean discounts = false;
        if (r.get("userId") != null) {
            for (JsonElement feature : server.accounts.tierOf(server.accounts.user(r.requireInt("userId"))).getAsJsonArray("features")) {
                discounts |= feature.getAsString().equals("DISCOUNTS");
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject offer : objects(server.seed.getAsJsonArray("offers").deepCopy())) {
            if (!discounts) offer.remove("value");
            list.add(offer);
        }
        return list;
    }

    /** The invoice page an invoice link opens (no sign-in: the link itself is what the user gets). */
    private void invoice(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/invoice/".length());
        JsonObject bill = null;
        synchronized (server) {
            for (JsonObject b : bills) if (String.valueOf(intOf(b, "invoiceId")).equals(id) && intOf(b, "isPaid") != 0) bill = b;
        }
        String page = bill == null ? "<html><body><h1>Invoice not found</h1></body></html>"
                : "<html><body><h1>Invoice " + id + "</h1><p>Bill " + bill.get("billingId") + " of " + bill.get("invoiceDate").getAsString()
                + (bill.has("queueName") ? " for " + bill.get("queueName").getAsString() : " for the " + bill.get("tier").getAsString() + " plan")
                + "</p><p>Paid Rs " + String.format("%.0f", bill.get("total").getAsDouble()) + " by " + bill.get("paymentGateway").getAsString()
                + ", payment " + bill.get("paymentGatewayId").getAsString() + "</p></body></html>";
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(bill == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
