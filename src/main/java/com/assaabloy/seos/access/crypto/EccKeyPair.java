/*
 * Pairs a P-256 private key with the public point computed once from it, and gives the point's
 * affine X and Y as byte arrays. Key derivation is passed straight to the private key.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.crypto.CryptoUtils;

import java.util.Map;

import org.bouncycastle.math.ec.ECPoint;

/**
 * A private key with its public point, as the terminal's static and ephemeral AKE keys.
 */
public class EccKeyPair {
    private final EccPrivateKey privateKey;
    /**
     * Computed and normalized once, in the constructor, so getX and getY can read affine
     * coordinates directly.
     */
    private final ECPoint publicPoint;

    public EccKeyPair(EccPrivateKey privateKey) {
        this.privateKey = privateKey;
        this.publicPoint = privateKey.publicPoint();
    }

    public byte[] getX() {
        return CryptoUtils.toNormalizedByteArray(publicPoint.getAffineXCoord().toBigInteger());
    }

    public byte[] getY() {
        return CryptoUtils.toNormalizedByteArray(publicPoint.getAffineYCoord().toBigInteger());
    }

    public EccPrivateKey getPrivateKey() {
        return privateKey;
    }

    public Map<Byte, SymmetricKey> deriveKeys(byte[] peerPublicPoint, byte[] context, byte... labels) {
        // Returns the same map as EccPrivateKey.deriveKeys: one AES-128 key per label, keyed by
        // that label.
        return privateKey.deriveKeys(peerPublicPoint, context, labels);
    }
}
