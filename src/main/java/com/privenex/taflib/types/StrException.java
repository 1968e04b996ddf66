package com.privenex.taflib.types;

/**
 * Checked exception that only carries a message.
 */
public class StrException extends Exception {

    public StrException(String message) {
        super(message);
    }
}
