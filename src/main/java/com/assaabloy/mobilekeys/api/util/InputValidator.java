/*
 * Static argument checks that throw IllegalArgumentException with the argument's name in the
 * message, plus a toString that passes null through.
 */
package com.assaabloy.mobilekeys.api.util;

import java.util.Collection;

public final class InputValidator {
    private InputValidator() {
    }

    public static void validateNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * The collection itself must not be null, because isEmpty is called on it directly.
     */
    public static void validateNotEmpty(Collection<?> value, String name) {
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    /**
     * null stays null.
     */
    public static String nullSafeToString(Object value) {
        return value == null ? null : value.toString();
    }
}
