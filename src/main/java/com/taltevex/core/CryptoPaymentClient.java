package com.taltevex.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.taltevex.TalteVexPlugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NOWPayments client: creates invoices, checks IPN signatures and looks payments up. The API base
 * is store.payments.crypto.base-url.
 */
public class CryptoPaymentClient {

    private static final String DEFAULT_URL = "https://api.nowpayments.io";

    /**
     * Shared by all instances. Connecting may take at most 5 seconds, and each request adds a
     * 10 s overall limit.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Writes the sorted IPN the way NOWPayments signs it: compact, nulls kept, no HTML escaping.
     */
    private static final Gson signingGson = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private final TalteVexPlugin plugin;
    private final String baseUrl;
    private final String apiKey;
    private final String ipnSecret;

    public CryptoPaymentClient(TalteVexPlugin plugin, String apiKey, String ipnSecret) {
        this.plugin = plugin;
        this.apiKey = apiKey;
        this.ipnSecret = ipnSecret;
        String url = plugin.getConfig().getString("store.payments.crypto.base-url", DEFAULT_URL).trim();
        if (url.isEmpty()) url = DEFAULT_URL;
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Creates an invoice for exactly price in currency. IPNs go to callbackUrl with
     * provider=crypto and the payment id; the buyer returns there with status=success or
     * status=cancelled added.
     */
    public CryptoInvoice createInvoice(String paymentId, BigDecimal price, String currency,
                                       String description, String callbackUrl)
            throws IOException, InterruptedException {
        String notifyUrl = callbackUrl + "?provider=crypto&payment_id=" + paymentId;
        JsonObject body = new JsonObject();
        body.addProperty("price_amount", price);
        body.addProperty("price_currency", currency.toLowerCase(Locale.ROOT));
        body.addProperty("order_id", paymentId);
        body.addProperty("order_description", description);
        body.addProperty("ipn_callback_url", notifyUrl);
        body.addProperty("success_url", notifyUrl + "&status=success");
        body.addProperty("cancel_url", notifyUrl + "&status=cancelled");

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v1/invoice"))
                .timeout(Duration.ofSeconds(10))
                .header("x-api-key", apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            plugin.getLogger().warning("NOWPayments invoice creation failed: HTTP " + response.statusCode()
                + " " + response.body());
            throw new IOException("NOWPayments invoice creation failed: HTTP " + response.statusCode());
        }

        JsonObject invoice = JsonParser.parseString(response.body()).getAsJsonObject();
        String invoiceId = getString(invoice, "id");
        String invoiceUrl = getString(invoice, "invoice_url");
        if (invoiceId == null || invoiceUrl == null) {
            throw new IOException("NOWPayments invoice has no id or invoice_url");
        }
        return new CryptoInvoice(invoiceId, invoiceUrl);
    }

    /**
     * Returns the parsed IPN only when signatureHeader (x-nowpayments-sig) is the HMAC-SHA512,
     * keyed with the IPN secret, of the body with its keys sorted. Null for a missing signature,
     * a body that is not a JSON object, or a wrong signature.
     */
    public JsonObject verifyIpn(String rawBody, String signatureHeader) {
        if (rawBody == null || signatureHeader == null || signatureHeader.isBlank()) return null;
        JsonObject ipn;
        try {
            JsonElement parsed = JsonParser.parseString(rawBody);
            if (!parsed.isJsonObject()) return null;
            ipn = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            return null;
        }

        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(ipnSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            byte[] digest = mac.doFinal(signingGson.toJson(sortKeys(ipn)).getBytes(StandardCharsets.UTF_8));
            expected = HexFormat.of().formatHex(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA512 unavailable", e);
        }
        // Compared in constant time.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signatureHeader.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            plugin.getLogger().warning("Rejected NOWPayments IPN with an invalid signature");
            return null;
        }
        return ipn;
    }

    /**
     * Objects get their keys in sorted order, at every depth; arrays keep their order.
     */
    private static JsonElement sortKeys(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            List<String> keys = new ArrayList<>(object.keySet());
            Collections.sort(keys);
            JsonObject sorted = new JsonObject();
            for (String key : keys) {
                sorted.add(key, sortKeys(object.get(key)));
            }
            return sorted;
        }
        if (element.isJsonArray()) {
            JsonArray sorted = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                sorted.add(sortKeys(item));
            }
            return sorted;
        }
        return element;
    }

    /**
     * True when a NOWPayments payment object (IPN or status lookup) is "finished" for order
     * paymentId at exactly the expected price and currency.
     */
    public static boolean isPaymentFinished(JsonObject payment, String paymentId,
                                            BigDecimal expectedAmount, String currency) {
        JsonElement price = payment.get("price_amount");
        return "finished".equals(getString(payment, "payment_status"))
            && paymentId.equals(getString(payment, "order_id"))
            && currency.equalsIgnoreCase(getString(payment, "price_currency"))
            && price != null && price.isJsonPrimitive()
            && price.getAsBigDecimal().compareTo(expectedAmount) == 0;
    }

    /**
     * Looks the payment up at NOWPayments (GET /v1/payment/{id}). Network errors are thrown;
     * provider errors and payments still on their way (waiting, confirming, confirmed, sending)
     * give TRANSIENT; anything else that is not finished as expected gives REJECTED.
     */
    public PaymentVerification verifyPayment(String providerPaymentId, String paymentId,
                                             BigDecimal expectedAmount, String currency)
            throws IOException, InterruptedException {
        if (providerPaymentId == null || providerPaymentId.isBlank()) return PaymentVerification.REJECTED;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v1/payment/" + providerPaymentId))
                .timeout(Duration.ofSeconds(10))
                .header("x-api-key", apiKey)
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        if (status == 429 || status >= 500) return PaymentVerification.TRANSIENT;
        if (status / 100 != 2) {
            plugin.getLogger().warning("NOWPayments lookup of payment " + providerPaymentId
                + " failed: HTTP " + status + " " + response.body());
            return PaymentVerification.REJECTED;
        }

        JsonObject payment = JsonParser.parseString(response.body()).getAsJsonObject();
        if (isPaymentFinished(payment, paymentId, expectedAmount, currency)) {
            return PaymentVerification.VERIFIED;
        }
        String paymentStatus = getString(payment, "payment_status");
        if ("waiting".equals(paymentStatus) || "confirming".equals(paymentStatus)
                || "confirmed".equals(paymentStatus) || "sending".equals(paymentStatus)) {
            return PaymentVerification.TRANSIENT;
        }
        plugin.getLogger().warning("NOWPayments payment " + providerPaymentId + " (" + paymentStatus
            + ") does not match payment " + paymentId);
        return PaymentVerification.REJECTED;
    }

    /**
     * Null for a missing or JSON null member.
     */
    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    /**
     * An invoice created at NOWPayments and the page the buyer pays it on.
     */
    public static final class CryptoInvoice {
        private final String invoiceId;
        private final String invoiceUrl;

        CryptoInvoice(String invoiceId, String invoiceUrl) {
            this.invoiceId = invoiceId;
            this.invoiceUrl = invoiceUrl;
        }

        public String getInvoiceId() { return invoiceId; }
        public String getInvoiceUrl() { return invoiceUrl; }
    }
}
