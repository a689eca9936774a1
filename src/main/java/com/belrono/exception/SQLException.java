/*
 * Unchecked exception carrying a message, used when SQL cannot be processed.
 */
package com.belrono.exception;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}
