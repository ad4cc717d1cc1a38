/*
 * Checked exception raised when a signature does not verify.
 */
package com.assaabloy.seos.access.crypto;

public class InvalidSignatureException extends Exception {
    public InvalidSignatureException(String message) {
        super(message);
    }
}
