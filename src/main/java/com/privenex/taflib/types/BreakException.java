package com.privenex.taflib.types;

/**
 * Unchecked jump out of a try block to its end, for early exits that are not errors.
 */
public class BreakException extends RuntimeException {

    public BreakException() {
        super();
    }

    public BreakException(String message) {
        super(message);
    }
}
