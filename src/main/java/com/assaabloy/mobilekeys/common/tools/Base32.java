/*
 * Thin static wrappers that turn bytes into Base32 text and back; the private constructor prevents
 * instances.
 */
package com.assaabloy.mobilekeys.common.tools;

/**
 * RFC 4648 Base32 on BouncyCastle's encoder.
 */
public final class Base32 {
    private Base32() {
    }

    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base32.toBase32String(data);
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base32.decode(data);
    }
}
