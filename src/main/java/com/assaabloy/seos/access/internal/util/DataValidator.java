/*
 * Argument checks that throw IllegalArgumentException with a message built from the given names,
 * such as "key must not be null". notEmpty rejects both null and zero-length arrays, and
 * containsKey tests for the key, not its value.
 */
package com.assaabloy.seos.access.internal.util;

import java.util.Map;

public final class DataValidator {
    private DataValidator() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void notEmpty(byte[] value, String name) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void containsKey(Map<?, ?> map, Object key, String container, String name) {
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException(container + " must contain " + name);
        }
    }
}
