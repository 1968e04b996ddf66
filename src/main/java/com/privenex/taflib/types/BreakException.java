package com.privenex.taflib.types;

/**
 * Unchecked exception used to leave a block early, for example when the server is already
 * started. Callers catch it apart from real failures.
 */
public class BreakException extends RuntimeException {

    public BreakException(String message) {
        super(message);
    }
}
