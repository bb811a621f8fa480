// Stand-in service: the PayPal REST API (OAuth2 token, Orders v2) that the plug-in's PayPalClient
// calls, served on 127.0.0.1 at a free port; baseUrl() goes into store.payments.paypal.base-url.
// Orders live in memory. As a billing stand-in it never settles anything by itself: an order stays
// CREATED (not approved by the buyer) and its capture is refused with ORDER_NOT_APPROVED, until test
// code calls approve(orderId), which stands for the buyer approving the order at PayPal.
package com.taltevex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a small in-memory imitation of PayPal's token and Orders v2 endpoints on a local port;
 * unlike PayPal, it checks only the few request fields it reads, and an order moves from CREATED
 * to APPROVED only through approve(), never through its approve link.
 */
public final class StandInPayPal implements AutoCloseable {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String credentials;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    /** Starts the service; only the app with this client id and secret gets tokens. */
    public StandInPayPal(String clientId, String clientSecret) throws IOException {
        this.credentials = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/oauth2/token", this::token);
        server.createContext("/v2/checkout/orders", this::orders);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The buyer approves the order (test code only): its capture then goes through. */
    public void approve(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("No order " + orderId);
        }
        synchronized (order) {
            if ("CREATED".equals(order.status)) {
                order.status = "APPROVED";
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** POST /v1/oauth2/token with the app's Basic credentials and grant_type=client_credentials. */
    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())
                || !("Basic " + credentials).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !body.contains("grant_type=client_credentials")) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_client");
            error.addProperty("error_description", "Client Authentication failed");
            send(exchange, 401, error);
            return;
        }
        String token = randomId(32);
        // Tokens are kept for as long as the server runs, unlike PayPal, where a token stops
        // working after expires_in seconds.
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 32400);
        send(exchange, 200, answer);
    }

    /** POST /v2/checkout/orders, GET /v2/checkout/orders/{id}, POST /v2/checkout/orders/{id}/capture. */
    private void orders(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_token");
            error.addProperty("error_description", "Token signature verification failed");
            send(exchange, 401, error);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().substring("/v2/checkout/orders".length()).split("/");
        String method = exchange.getRequestMethod();
        if (path.length <= 1 && "POST".equals(method)) {
            create(exchange, body);
            return;
        }
        Order order = path.length >= 2 ? orders.get(path[1]) : null;
        if (order == null) {
            send(exchange, 404, error("RESOURCE_NOT_FOUND", "INVALID_RESOURCE_ID",
                    "Specified resource ID does not exist."));
            return;
        }
        synchronized (order) {
            if (path.length == 2 && "GET".equals(method)) {
                send(exchange, 200, order.toJson(baseUrl()));
            } else if (path.length == 3 && "capture".equals(path[2]) && "POST".equals(method)) {
                capture(exchange, order);
            } else {
                send(exchange, 404, error("RESOURCE_NOT_FOUND", "INVALID_RESOURCE_ID",
                        "Specified resource ID does not exist."));
            }
        }
    }

    private void create(HttpExchange exchange, String body) throws IOException {
        JsonArray units;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            units = request.getAsJsonArray("purchase_units");
            // Only intent CAPTURE is accepted here; PayPal also takes AUTHORIZE, which this stub
            // answers with 400.
            if (!"CAPTURE".equals(request.get("intent").getAsString()) || units == null || units.size() == 0) {
                throw new IllegalStateException();
            }
            for (JsonElement unit : units) {
                JsonObject amount = unit.getAsJsonObject().getAsJsonObject("amount");
                amount.get("currency_code").getAsString();
                amount.get("value").getAsBigDecimal();
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("INVALID_REQUEST", "MISSING_REQUIRED_PARAMETER",
                    "A required field or parameter is missing or malformed."));
            return;
        }
        // No PayPal-Request-Id header is read, so a repeated create makes a new order instead of
        // giving back the first one as PayPal does.
        Order order = new Order(randomId(17), units);
        orders.put(order.id, order);
        send(exchange, 201, order.toJson(baseUrl()));
    }

    /** Only an approved order is captured, once, for the amount of each purchase unit. */
    private void capture(HttpExchange exchange, Order order) throws IOException {
        if ("COMPLETED".equals(order.status)) {
            send(exchange, 422, error("UNPROCESSABLE_ENTITY", "ORDER_ALREADY_CAPTURED",
                    "Order already captured."));
            return;
        }
        if (!"APPROVED".equals(order.status)) {
            send(exchange, 422, error("UNPROCESSABLE_ENTITY", "ORDER_NOT_APPROVED",
                    "Payer has not yet approved the Order for payment."));
            return;
        }
        for (JsonElement element : order.units) {
            JsonObject unit = element.getAsJsonObject();
            JsonObject capture = new JsonObject();
            capture.addProperty("id", randomId(17));
            capture.addProperty("status", "COMPLETED");
            capture.add("amount", unit.get("amount").deepCopy());
            capture.addProperty("final_capture", true);
            JsonArray captures = new JsonArray();
            captures.add(capture);
            JsonObject payments = new JsonObject();
            payments.add("captures", captures);
            unit.add("payments", payments);
        }
        order.status = "COMPLETED";
        send(exchange, 201, order.toJson(baseUrl()));
    }

    private static JsonObject error(String name, String issue, String description) {
        JsonObject detail = new JsonObject();
        detail.addProperty("issue", issue);
        detail.addProperty("description", description);
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("name", name);
        error.addProperty("message", "The requested action could not be performed.");
        error.add("details", details);
        return error;
    }

    private String randomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An order: CREATED, then APPROVED by the buyer, then COMPLETED by its capture. */
    private static final class Order {
        final String id;
        final JsonArray units;
        String status = "CREATED";

        Order(String id, JsonArray units) {
            this.id = id;
            this.units = units;
        }

        JsonObject toJson(String baseUrl) {
            JsonArray links = new JsonArray();
            links.add(link(baseUrl + "/v2/checkout/orders/" + id, "self", "GET"));
            // This server has no handler for /checkoutnow, so following the approve link gets a
            // 404 instead of PayPal's buyer approval page.
            links.add(link(baseUrl + "/checkoutnow?token=" + id, "approve", "GET"));
            links.add(link(baseUrl + "/v2/checkout/orders/" + id + "/capture", "capture", "POST"));
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("intent", "CAPTURE");
            json.addProperty("status", status);
            json.add("purchase_units", units.deepCopy());
            json.add("links", links);
            return json;
        }

        private static JsonObject link(String href, String rel, String method) {
            JsonObject link = new JsonObject();
            link.addProperty("href", href);
            link.addProperty("rel", rel);
            link.addProperty("method", method);
            return link;
        }
    }
}
