/*
 * Binds the payment endpoints under the given prefix to PaymentEndpoints methods. The callback
 * path is registered twice and split by HTTP method: GET goes to handleReturn and POST to
 * handleCryptoIpn, so removing either route cuts off one of those flows.
 */
package com.taltevex.core;

import io.javalin.Javalin;
import com.taltevex.web.routes.RouteRegistrar;

public class PaymentRoutes implements RouteRegistrar {

    private final PaymentEndpoints paymentHandler;
    private final String basePath;

    public PaymentRoutes(PaymentEndpoints paymentHandler, String basePath) {
        this.paymentHandler = paymentHandler;
        this.basePath = basePath;
    }

    @Override
    public void register(Javalin app) {
        app.get(basePath + "/payments/methods", paymentHandler::getPaymentStatus);
        app.post(basePath + "/payments/create", paymentHandler::createPayment);
        app.get(basePath + "/payments/callback", paymentHandler::handleReturn);
        app.post(basePath + "/payments/callback", paymentHandler::handleCryptoIpn);
        app.get(basePath + "/payments/status/{id}", paymentHandler::getPayment);
    }
}
