package com.assaabloy.seos.access.crypto;

import org.bouncycastle.util.Arrays;

public class EccPublicKeyBc implements EccPublicKey {
    private final byte[] point;

    /**
     * Takes the point in any encoding of the curve and keeps it uncompressed.
     */
    public EccPublicKeyBc(byte[] point) {
        this.point = EccPrivateKey.CURVE.getCurve().decodePoint(point).getEncoded(false);
    }

    @Override
    public byte[] uncompressedPoint() {
        return Arrays.clone(point);
    }
}
