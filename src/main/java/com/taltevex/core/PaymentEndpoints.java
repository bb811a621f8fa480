/*
 * Javalin handlers for real-money payments: reporting whether payments are on, starting a checkout
 * for a rank or item, sending the player back after the provider page, accepting crypto payment
 * callbacks, and letting a player poll one payment. Each handler fetches PaymentManager from the
 * plugin on every request, so a missing or disabled manager is checked per call. Provider calls
 * run on the manager's executor through CompletableFuture, and ctx.future makes Javalin wait for
 * the handle stage, which writes the response. Player-facing handlers first resolve an account id
 * through WebRequestGuard and return at once when it yields null.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import io.javalin.http.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;

public class PaymentEndpoints {

    private static final String ERROR_KEY = "error";

    private final TalteVexPlugin plugin;
    private final WebRequestGuard requests;

    public PaymentEndpoints(TalteVexPlugin plugin, WebRequestGuard requests) {
        this.plugin = plugin;
        this.requests = requests;
    }

    /**
     * Folds "no manager" and "manager disabled" into one null result, so the caller needs a single
     * check.
     */
    private PaymentManager getEnabledPayments() {
        PaymentManager payments = plugin.getPaymentManager();
        if (payments == null || !payments.isEnabled()) return null;
        return payments;
    }

    /**
     * A missing or disabled manager answers 200 with only enabled=false; otherwise the manager's
     * own status object is serialized as it is.
     */
    public void getPaymentStatus(Context ctx) {
        PaymentManager payments = plugin.getPaymentManager();
        if (payments == null || !payments.isEnabled()) {
            ctx.json(Map.of("enabled", false));
            return;
        }
        ctx.json(payments.getStatus());
    }

    /**
     * Checkout building runs on the request thread before any provider call, so catalogue problems
     * raised as PaymentException become a 400 without touching the executor.
     */
    public void createPayment(Context ctx) {
        UUID playerUuid = requests.resolveAccountId(ctx);
        if (playerUuid == null) return;

        PaymentManager payments = getEnabledPayments();
        if (payments == null) {
            ctx.status(403).json(Map.of(ERROR_KEY, "Real-money payments are not enabled"));
            return;
        }

        PaymentRequest body;
        try {
            body = ctx.bodyAsClass(PaymentRequest.class);
        } catch (RuntimeException e) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Invalid request"));
            return;
        }
        // The id must be non-blank and at most 128 characters; a 129-character id is rejected here
        // before the manager sees it.
        if (body == null || body.id == null || body.id.isBlank() || body.id.length() > 128) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Missing item or rank id"));
            return;
        }

        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(playerUuid);
        // A player the server has no name for is labelled with the UUID string instead.
        String playerName = offline.getName() != null ? offline.getName() : playerUuid.toString();
        // An absent provider means PayPal; any other value is passed to the manager unchecked
        // here.
        String provider = body.provider != null ? body.provider : PaymentManager.PROVIDER_PAYPAL;
        final PaymentManager.CheckoutItem checkout;
        try {
            // Only a type of "rank" in any case picks a rank checkout; a null or other type buys
            // an item, with amount defaulting to 1 when the body omits it.
            checkout = "rank".equalsIgnoreCase(body.type)
                    ? payments.createRankCheckout(body.id)
                    : payments.createItemCheckout(body.id, body.amount);
        } catch (PaymentManager.PaymentException e) {
            ctx.status(400).json(Map.of(ERROR_KEY, e.getMessage()));
            return;
        }

        ctx.future(() -> CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return payments.createPayment(playerUuid, playerName, checkout, provider);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before converting to PaymentException, so
                        // the executor thread still sees the interruption.
                        Thread.currentThread().interrupt();
                        throw new PaymentManager.PaymentException("Payment provider unavailable");
                    } catch (IOException e) {
                        throw new PaymentManager.PaymentException("Payment provider unavailable, please try again later");
                    }
                }, payments.getExecutor())
                .handle((payment, error) -> {
                    if (error != null) {
                        // Exceptions thrown inside supplyAsync reach handle wrapped, so the cause
                        // is unwrapped to recognise a PaymentException; the error itself is used
                        // when there is no cause.
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        // PaymentException messages go back to the client as a 400; anything else
                        // is logged and shown only as a generic 502.
                        if (cause instanceof PaymentManager.PaymentException) {
                            ctx.status(400).json(Map.of(ERROR_KEY, cause.getMessage()));
                        } else {
                            plugin.getLogger().log(Level.WARNING, "Payment creation failed", cause);
                            ctx.status(502).json(Map.of(ERROR_KEY, "Payment provider unavailable, please try again later"));
                        }
                        return null;
                    }
                    Map<String, Object> resp = new LinkedHashMap<>();
                    resp.put("success", true);
                    resp.put("paymentId", payment.id);
                    resp.put("redirectUrl", payment.redirectUrl);
                    resp.put("amount", payment.expectedAmount);
                    resp.put("currency", payment.currency);
                    ctx.json(resp);
                    return null;
                }));
    }

    /**
     * The outcome is sent as the payment query parameter of a redirect to the root page. A
     * completed payment is checked first, so revisiting the return link shows success whatever
     * status says; ids the manager does not know give unknown.
     */
    public void handleReturn(Context ctx) {
        String provider = ctx.queryParam("provider");
        String paymentId = ctx.queryParam("payment_id");
        String status = ctx.queryParam("status");

        PaymentManager payments = plugin.getPaymentManager();
        if (payments == null || paymentId == null) {
            ctx.redirect("/?payment=unknown");
            return;
        }

        if (payments.isCompleted(paymentId)) {
            ctx.redirect("/?payment=success");
            return;
        }

        if (payments.getPayment(paymentId) == null) {
            ctx.redirect("/?payment=unknown");
            return;
        }

        if ("cancelled".equalsIgnoreCase(status)) {
            ctx.redirect("/?payment=cancelled");
            return;
        }

        // Only a PayPal success return triggers verification with its token; every other
        // non-cancelled return lands on pending.
        if ("paypal".equalsIgnoreCase(provider) && "success".equalsIgnoreCase(status)) {
            String token = ctx.queryParam("token");
            ctx.future(() -> CompletableFuture
                    .supplyAsync(() -> payments.handlePayPalReturn(paymentId, token), payments.getExecutor())
                    .handle((verification, error) -> {
                        // If handlePayPalReturn throws, verification is null here, so the player
                        // is sent to pending rather than an error page.
                        ctx.redirect(verification == PaymentVerification.VERIFIED
                                ? "/?payment=success" : "/?payment=pending");
                        return null;
                    }));
            return;
        }

        ctx.redirect("/?payment=pending");
    }

    /**
     * Rejected with 400 unless the provider parameter is crypto and crypto payments are on; the
     * raw body and the signature header are passed unchanged to handleCryptoCallback, which
     * decides the verification result.
     */
    public void handleCryptoIpn(Context ctx) {
        String provider = ctx.queryParam("provider");
        String paymentId = ctx.queryParam("payment_id");

        PaymentManager payments = plugin.getPaymentManager();
        if (payments == null || paymentId == null || !"crypto".equalsIgnoreCase(provider) || !payments.isCryptoEnabled()) {
            ctx.status(400).result("Bad request");
            return;
        }

        String payload = ctx.body();
        String sig = ctx.header("x-nowpayments-sig");

        ctx.future(() -> CompletableFuture
                .supplyAsync(() -> payments.handleCryptoCallback(paymentId, payload, sig), payments.getExecutor())
                .handle((verification, error) -> {
                    // An exception or a TRANSIENT result answers 503 RETRY; VERIFIED answers 200
                    // OK and any other result 200 IGNORED.
                    if (error != null || verification == PaymentVerification.TRANSIENT) {
                        if (error != null) {
                            plugin.getLogger().log(Level.WARNING, "Crypto IPN processing failed", error);
                        }
                        ctx.status(503).result("RETRY");
                    } else {
                        ctx.status(200).result(verification == PaymentVerification.VERIFIED ? "OK" : "IGNORED");
                    }
                    return null;
                }));
    }


    public void getPayment(Context ctx) {
        UUID playerUuid = requests.resolveAccountId(ctx);
        if (playerUuid == null) return;

        PaymentManager payments = plugin.getPaymentManager();
        String paymentId = ctx.pathParam("id");
        if (payments == null) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Payment not found"));
            return;
        }

        if (payments.isCompleted(paymentId)) {
            ctx.json(Map.of("id", paymentId, "status", "COMPLETED"));
            return;
        }

        PaymentManager.Payment payment = payments.getPayment(paymentId);
        // A payment that does not exist and one owned by another account give the same 404.
        if (payment == null || !playerUuid.equals(payment.playerUuid)) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Payment not found"));
            return;
        }

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("id", payment.id);
        // A payment whose status is still null is reported as PENDING.
        resp.put("status", payment.status != null ? payment.status.name() : "PENDING");
        resp.put("provider", payment.provider);
        resp.put("item", payment.itemMaterial);
        resp.put("amount", payment.amount);
        resp.put("price", payment.expectedAmount);
        resp.put("currency", payment.currency);
        ctx.json(resp);
    }

    /**
     * JSON body of createPayment; amount is 1 unless the request sends one, and type and provider
     * may be null.
     */
    public static class PaymentRequest {
        public String type;
        public String id;
        public int amount = 1;
        public String provider;
    }
}
