package com.taltevex.core;

/**
 * The outcome of checking a payment with its provider.
 */
public enum PaymentVerification {
    /**
     * The provider confirms the payment with the expected id, amount and currency.
     */
    VERIFIED,
    /**
     * The payment is not (or not for this order) paid as expected. It stays pending.
     */
    REJECTED,
    /**
     * The answer could not be had right now (network, provider error, not settled yet). A later
     * callback or the reconcile task tries again.
     */
    TRANSIENT
}
