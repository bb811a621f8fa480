// Stand-in service: the NOWPayments API that the plug-in's CryptoPaymentClient calls, served on
// 127.0.0.1 at a free port; baseUrl() goes into store.payments.crypto.base-url. Invoices and their
// payments live in memory. As a billing stand-in it never settles anything by itself: the payment of
// an invoice stays "waiting" until test code calls finish(invoiceId), which stands for the buyer
// paying; NOWPayments then sends its IPN, signed with the IPN secret (x-nowpayments-sig: HMAC-SHA512
// of the JSON with its keys sorted), to the invoice's ipn_callback_url.
package com.taltevex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInNowPayments implements AutoCloseable {

    private static final Gson SIGNING = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final HttpClient http = HttpClient.newHttpClient();
    private final String apiKey;
    private final String ipnSecret;
    private final AtomicLong nextId = new AtomicLong(4_500_000_000L);
    /** Invoice id to the invoice's ipn_callback_url; payments by payment id. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> invoicePayments = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();

    /** Starts the service for the account with this API key and IPN secret. */
    public StandInNowPayments(String apiKey, String ipnSecret) throws IOException {
        this.apiKey = apiKey;
        this.ipnSecret = ipnSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/invoice", this::invoice);
        server.createContext("/v1/payment/", this::payment);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The buyer pays the invoice (test code only): its payment is finished and the signed IPN is
     * posted to the invoice's callback URL. Returns the callback's answer: status and body.
     */
    public String finish(String invoiceId) throws IOException, InterruptedException {
        JsonObject payment = invoicePayments.get(invoiceId);
        if (payment == null) {
            throw new IllegalArgumentException("No invoice " + invoiceId);
        }
        String body;
        synchronized (payment) {
            payment.addProperty("payment_status", "finished");
            payment.add("actually_paid", payment.get("price_amount"));
            body = payment.toString();
        }
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(callbacks.get(invoiceId)))
                .header("Content-Type", "application/json")
                .header("x-nowpayments-sig", sign(JsonParser.parseString(body).getAsJsonObject()))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return answer.statusCode() + " " + answer.body();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** POST /v1/invoice: an invoice for price_amount price_currency, with a payment waiting for the buyer. */
    private void invoice(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorized(exchange)) {
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
            request.get("price_amount").getAsBigDecimal();
            request.get("price_currency").getAsString();
        } catch (RuntimeException e) {
            send(exchange, 400, error(400, "INVALID_REQUEST_PARAMS", "price_amount and price_currency are required"));
            return;
        }
        String invoiceId = String.valueOf(nextId.incrementAndGet());
        JsonObject invoice = new JsonObject();
        invoice.addProperty("id", invoiceId);
        for (String key : new String[]{"order_id", "order_description", "price_amount", "price_currency",
                "ipn_callback_url", "success_url", "cancel_url"}) {
            invoice.add(key, request.get(key));
        }
        invoice.addProperty("invoice_url", baseUrl() + "/payment/?iid=" + invoiceId);

        long paymentId = nextId.incrementAndGet();
        JsonObject payment = new JsonObject();
        payment.addProperty("payment_id", paymentId);
        payment.addProperty("invoice_id", Long.parseLong(invoiceId));
        payment.addProperty("payment_status", "waiting");
        payment.add("price_amount", request.get("price_amount"));
        payment.add("price_currency", request.get("price_currency"));
        payment.addProperty("actually_paid", 0);
        payment.add("order_id", request.get("order_id"));
        payment.add("order_description", request.get("order_description"));
        if (request.has("ipn_callback_url")) {
            callbacks.put(invoiceId, request.get("ipn_callback_url").getAsString());
        }
        invoicePayments.put(invoiceId, payment);
        payments.put(String.valueOf(paymentId), payment);
        send(exchange, 200, invoice);
    }

    /** GET /v1/payment/{id}: the payment's status. */
    private void payment(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JsonObject payment = payments.get(exchange.getRequestURI().getPath().substring("/v1/payment/".length()));
        if (payment == null || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, error(404, "PAYMENT_NOT_FOUND", "Payment not found"));
            return;
        }
        synchronized (payment) {
            send(exchange, 200, payment);
        }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            return true;
        }
        send(exchange, 403, error(403, "INVALID_API_KEY", "Invalid api key"));
        return false;
    }

    /** HMAC-SHA512, keyed with the IPN secret, of the compact JSON with its keys sorted, in hex. */
    private String sign(JsonObject ipn) {
        JsonObject sorted = new JsonObject();
        for (String key : new TreeSet<>(ipn.keySet())) {
            sorted.add(key, ipn.get(key));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(ipnSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return HexFormat.of().formatHex(mac.doFinal(SIGNING.toJson(sorted).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", false);
        error.addProperty("statusCode", status);
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
