/*
 * Holds the random values and keys that an authentication produced for the two sides, IFD and ICC.
 * It rejects any of the four that is null or empty. Arrays are copied on the way in and on the way
 * out, so callers cannot change the stored values.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

public class AuthenticationResult {

    private final byte[] randomIfd;
    private final byte[] randomIcc;
    private final byte[] keyIfd;
    private final byte[] keyIcc;

    public AuthenticationResult(byte[] randomIfd, byte[] randomIcc, byte[] keyIfd, byte[] keyIcc) {
        validateNotEmpty("randomIfd", randomIfd);
        validateNotEmpty("randomIcc", randomIcc);
        validateNotEmpty("keyIfd", keyIfd);
        validateNotEmpty("keyIcc", keyIcc);

        // Copies are taken only after all four checks pass, so a bad argument never leaves a
        // partly built object.
        this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.keyIfd = Arrays.copyOf(keyIfd, keyIfd.length);
        this.keyIcc = Arrays.copyOf(keyIcc, keyIcc.length);
    }

    byte[] randomIfd() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    byte[] randomIcc() {
        return Arrays.copyOf(randomIcc, randomIcc.length);
    }

    byte[] keyIfd() {
        return Arrays.copyOf(keyIfd, keyIfd.length);
    }

    byte[] keyIcc() {
        return Arrays.copyOf(keyIcc, keyIcc.length);
    }

    /**
     * Null and zero-length arrays both count as empty. The message names the field, for example
     * "keyIcc generated during authentication is empty".
     */
    private static void validateNotEmpty(String objectName, byte[] object) {
        if (object == null || object.length == 0) {
            throw new SeosException(objectName + " generated during authentication is empty");
        }
    }
}
