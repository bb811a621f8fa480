package com.taltevex.core;

/**
 * Exception thrown when a transaction fails and should be rolled back.
 */
public class TransactionException extends RuntimeException {
    /**
     * Unchecked, so store operations can throw it without declaring it.
     */
    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
