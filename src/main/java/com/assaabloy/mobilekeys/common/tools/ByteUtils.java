/*
 * Static byte helpers delegating to BouncyCastle: one packs a short into two bytes, the other
 * concatenates two arrays into one result.
 */
package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * Big-endian: 0x0102 gives {01, 02}.
     */
    public static byte[] shortToByteArray(short value) {
        return Pack.shortToBigEndian(value);
    }

    public static byte[] join(byte[] first, byte[] second) {
        return Arrays.concatenate(first, second);
    }
}
