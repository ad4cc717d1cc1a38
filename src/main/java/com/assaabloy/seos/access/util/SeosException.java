/*
 * An unchecked exception for SDK failures, so callers need no throws clauses.
 */
package com.assaabloy.seos.access.util;

public class SeosException extends RuntimeException {
    public SeosException(String message) {
        super(message);
    }

    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }

    public SeosException(Throwable cause) {
        super(cause);
    }
}
