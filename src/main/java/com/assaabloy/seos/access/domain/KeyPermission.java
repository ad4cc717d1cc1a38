/*
 * An access-rule byte that names a key reference. Two permissions are equal when their reference
 * bytes match.
 */
package com.assaabloy.seos.access.domain;

/**
 * Access after authentication with the key of this reference.
 */
public final class KeyPermission implements Permission {
    private final byte keyReference;

    private KeyPermission(byte keyReference) {
        this.keyReference = keyReference;
    }

    public static KeyPermission fromData(byte keyReference) {
        return new KeyPermission(keyReference);
    }

    @Override
    public byte value() {
        return keyReference;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyPermission && ((KeyPermission) o).keyReference == keyReference;
    }

    @Override
    public int hashCode() {
        // The byte is signed, so a global reference such as 81 hashes to -127. That is still
        // consistent with equals.
        return keyReference;
    }
}
