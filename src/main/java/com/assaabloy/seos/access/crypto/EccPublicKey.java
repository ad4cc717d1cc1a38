package com.assaabloy.seos.access.crypto;

/**
 * A public point on P-256.
 */
public interface EccPublicKey {
    /**
     * 04, X and Y.
     */
    byte[] uncompressedPoint();
}
