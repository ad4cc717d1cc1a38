package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.encoders.Hex;

import java.util.Locale;

/**
 * Hex conversion on BouncyCastle's encoder: upper-case output, white space skipped on input.
 */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return data == null ? null : Hex.toHexString(data).toUpperCase(Locale.ROOT);
    }

    public static String toHex(byte data) {
        return toHex(new byte[]{data});
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex);
    }
}
