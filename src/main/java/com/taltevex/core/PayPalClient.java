package com.taltevex.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltevex.TalteVexPlugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * PayPal REST client (Orders v2): creates CAPTURE orders and captures them once the buyer has
 * approved. The API base is store.payments.paypal.base-url, or, when that is empty, the live or
 * sandbox host chosen by mode.
 */
public class PayPalClient {

    private static final String LIVE_URL = "https://api-m.paypal.com";
    private static final String SANDBOX_URL = "https://api-m.sandbox.paypal.com";

    /**
     * Shared by all instances. Connecting may take at most 5 seconds, and each request adds a
     * 10 s overall limit.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private final TalteVexPlugin plugin;
    private final String baseUrl;
    private final String clientId;
    private final String clientSecret;

    /**
     * Guarded by this. The token is fetched on first use and reused until shortly before it
     * expires.
     */
    private String accessToken;
    private long tokenExpiresAt;

    public PayPalClient(TalteVexPlugin plugin, String mode, String clientId, String clientSecret) {
        this.plugin = plugin;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Any mode other than "live" (any case) uses the sandbox.
        String url = plugin.getConfig().getString("store.payments.paypal.base-url", "").trim();
        if (url.isEmpty()) {
            url = "live".equalsIgnoreCase(mode) ? LIVE_URL : SANDBOX_URL;
        }
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Creates an order for exactly price in currency. The buyer comes back to callbackUrl with
     * provider=paypal, the payment id and status=success or status=cancelled; PayPal adds the
     * order id as token.
     */
    public PayPalOrder createOrder(String paymentId, BigDecimal price, String currency,
                                   String description, String callbackUrl)
            throws IOException, InterruptedException {
        JsonObject amount = new JsonObject();
        amount.addProperty("currency_code", currency);
        amount.addProperty("value", price.toPlainString());

        // custom_id carries the payment id, which captureOrder checks on the way back.
        JsonObject unit = new JsonObject();
        unit.addProperty("reference_id", paymentId);
        unit.addProperty("custom_id", paymentId);
        unit.addProperty("description", description);
        unit.add("amount", amount);
        JsonArray units = new JsonArray();
        units.add(unit);

        String returnUrl = callbackUrl + "?provider=paypal&payment_id=" + paymentId;
        JsonObject context = new JsonObject();
        context.addProperty("return_url", returnUrl + "&status=success");
        context.addProperty("cancel_url", returnUrl + "&status=cancelled");
        context.addProperty("shipping_preference", "NO_SHIPPING");
        context.addProperty("user_action", "PAY_NOW");

        JsonObject body = new JsonObject();
        body.addProperty("intent", "CAPTURE");
        body.add("purchase_units", units);
        body.add("application_context", context);

        HttpResponse<String> response = send(HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v2/checkout/orders"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        if (response.statusCode() / 100 != 2) {
            plugin.getLogger().warning("PayPal order creation failed: HTTP " + response.statusCode()
                + " " + response.body());
            throw new IOException("PayPal order creation failed: HTTP " + response.statusCode());
        }

        JsonObject order = JsonParser.parseString(response.body()).getAsJsonObject();
        String orderId = getString(order, "id");
        String approvalUrl = null;
        JsonArray links = order.has("links") ? order.getAsJsonArray("links") : new JsonArray();
        for (JsonElement link : links) {
            JsonObject linkObject = link.getAsJsonObject();
            if ("approve".equals(getString(linkObject, "rel"))) {
                approvalUrl = getString(linkObject, "href");
            }
        }
        if (orderId == null || approvalUrl == null) {
            throw new IOException("PayPal order has no id or approve link");
        }
        return new PayPalOrder(orderId, approvalUrl);
    }

    /**
     * Captures the order and checks that it paid expectedAmount in currency for paymentId.
     * An order captured before is read back instead. Network errors are thrown; provider errors
     * and payments not settled yet give TRANSIENT; a mismatch or a refused capture gives REJECTED.
     */
    public PaymentVerification captureOrder(String orderId, String paymentId,
                                            BigDecimal expectedAmount, String currency)
            throws IOException, InterruptedException {
        HttpResponse<String> response = send(HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v2/checkout/orders/" + orderId + "/capture"))
                .header("Content-Type", "application/json")
                .header("Prefer", "return=representation")
                .POST(HttpRequest.BodyPublishers.noBody()));
        int status = response.statusCode();
        if (status / 100 == 2) {
            return checkOrder(JsonParser.parseString(response.body()).getAsJsonObject(),
                orderId, paymentId, expectedAmount, currency);
        }
        if (status == 422) {
            String issue = firstIssue(response.body());
            // A capture that already went through (an answer lost on the way, or a capture that
            // was still pending last time) is checked from the order itself.
            if ("ORDER_ALREADY_CAPTURED".equals(issue)) {
                return checkOrder(getOrder(orderId), orderId, paymentId, expectedAmount, currency);
            }
            // The buyer has not approved the order yet.
            if ("ORDER_NOT_APPROVED".equals(issue)) {
                return PaymentVerification.TRANSIENT;
            }
        }
        if (status == 401 || status == 429 || status >= 500) {
            return PaymentVerification.TRANSIENT;
        }
        plugin.getLogger().warning("PayPal capture of order " + orderId + " (payment " + paymentId
            + ") refused: HTTP " + status + " " + response.body());
        return PaymentVerification.REJECTED;
    }

    private JsonObject getOrder(String orderId) throws IOException, InterruptedException {
        HttpResponse<String> response = send(HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v2/checkout/orders/" + orderId))
                .GET());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("PayPal order lookup failed: HTTP " + response.statusCode());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * VERIFIED only for a COMPLETED order of one purchase unit for paymentId whose capture is
     * COMPLETED with exactly the expected amount and currency. A PENDING capture, or an order
     * not captured yet, is TRANSIENT.
     */
    private PaymentVerification checkOrder(JsonObject order, String orderId, String paymentId,
                                           BigDecimal expectedAmount, String currency) {
        String orderStatus = getString(order, "status");
        if (!"COMPLETED".equals(orderStatus)) {
            return "VOIDED".equals(orderStatus)
                ? PaymentVerification.REJECTED : PaymentVerification.TRANSIENT;
        }

        JsonArray units = order.has("purchase_units") ? order.getAsJsonArray("purchase_units") : null;
        if (units == null || units.size() != 1) return PaymentVerification.REJECTED;
        JsonObject unit = units.get(0).getAsJsonObject();
        if (!paymentId.equals(getString(unit, "custom_id"))) {
            plugin.getLogger().warning("PayPal order " + orderId + " does not belong to payment " + paymentId);
            return PaymentVerification.REJECTED;
        }

        JsonObject payments = unit.has("payments") ? unit.getAsJsonObject("payments") : null;
        JsonArray captures = payments != null && payments.has("captures")
            ? payments.getAsJsonArray("captures") : null;
        if (captures == null || captures.size() == 0) return PaymentVerification.TRANSIENT;
        JsonObject capture = captures.get(0).getAsJsonObject();

        String captureStatus = getString(capture, "status");
        if ("PENDING".equals(captureStatus)) return PaymentVerification.TRANSIENT;
        if (!"COMPLETED".equals(captureStatus)) return PaymentVerification.REJECTED;

        JsonObject amount = capture.getAsJsonObject("amount");
        String paidValue = amount != null ? getString(amount, "value") : null;
        String paidCurrency = amount != null ? getString(amount, "currency_code") : null;
        if (paidValue == null || !currency.equalsIgnoreCase(paidCurrency)
                || new BigDecimal(paidValue).compareTo(expectedAmount) != 0) {
            plugin.getLogger().warning("PayPal order " + orderId + " paid " + paidValue + " " + paidCurrency
                + " but payment " + paymentId + " expects " + expectedAmount.toPlainString() + " " + currency);
            return PaymentVerification.REJECTED;
        }
        return PaymentVerification.VERIFIED;
    }

    /**
     * The issue code of the first detail of a PayPal error body, or null.
     */
    private static String firstIssue(String body) {
        JsonObject error = JsonParser.parseString(body).getAsJsonObject();
        JsonArray details = error.has("details") ? error.getAsJsonArray("details") : null;
        if (details == null || details.size() == 0) return null;
        return getString(details.get(0).getAsJsonObject(), "issue");
    }

    /**
     * Adds the bearer token and the 10 s limit. A 401 drops the cached token, so the next call
     * fetches a fresh one.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = httpClient.send(request
                .header("Authorization", "Bearer " + getAccessToken())
                .timeout(Duration.ofSeconds(10))
                .build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            synchronized (this) {
                accessToken = null;
            }
        }
        return response;
    }

    /**
     * OAuth2 client-credentials token, renewed a minute before PayPal lets it expire.
     */
    private synchronized String getAccessToken() throws IOException, InterruptedException {
        if (accessToken != null && System.currentTimeMillis() < tokenExpiresAt) {
            return accessToken;
        }
        String credentials = Base64.getEncoder().encodeToString(
            (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v1/oauth2/token"))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("PayPal authentication failed: HTTP " + response.statusCode()
                + " (check client-id/client-secret and mode)");
            throw new IOException("PayPal authentication failed: HTTP " + response.statusCode());
        }
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        String token = getString(json, "access_token");
        if (token == null) throw new IOException("PayPal returned no access token");
        long expiresIn = json.has("expires_in") ? json.get("expires_in").getAsLong() : 0;
        accessToken = token;
        tokenExpiresAt = System.currentTimeMillis() + Math.max(0, expiresIn - 60) * 1000L;
        return token;
    }

    /**
     * Null for a missing or JSON null member.
     */
    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    /**
     * An order created at PayPal and the link the buyer approves it at.
     */
    public static final class PayPalOrder {
        private final String orderId;
        private final String approvalUrl;

        PayPalOrder(String orderId, String approvalUrl) {
            this.orderId = orderId;
            this.approvalUrl = approvalUrl;
        }

        public String getOrderId() { return orderId; }
        public String getApprovalUrl() { return approvalUrl; }
    }
}
