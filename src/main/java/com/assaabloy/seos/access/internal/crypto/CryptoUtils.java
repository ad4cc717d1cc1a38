/*
 * Static helpers for crypto steps: fixed-width encoding of big integers, cutting MACs to the Seos
 * MAC length, and checking a computed MAC against the expected one.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Optional;

import org.bouncycastle.util.BigIntegers;

/**
 * Util class for common operations related to encryption and decryption.
 */
public final class CryptoUtils {
    private static final int BIG_INTEGER_BYTES_SIZE = 32;

    public static final int SEOS_MAC_SIZE = 8;

    private CryptoUtils() {
    }

    public static byte[] toNormalizedByteArray(BigInteger value) {
        // Encodes the value unsigned into exactly 32 bytes, left-padded with zeros. BouncyCastle
        // throws if the value needs more than 32 bytes.
        return BigIntegers.asUnsignedByteArray(BIG_INTEGER_BYTES_SIZE, value);
    }

    public static byte[] trimMacToSeosSize(byte[] mac) {
        // Keeps the first 8 bytes. A shorter MAC is padded with zeros by Arrays.copyOf, and null
        // stays null.
        return Optional.ofNullable(mac).map(bytes -> Arrays.copyOf(bytes, SEOS_MAC_SIZE)).orElse(null);
    }

    public static void validateMac(byte[] calculatedMac, byte[] expectedMac) {
        // Arrays.equals compares both length and content. Two nulls match, but a null and a
        // non-null array do not.
        if(!Arrays.equals(calculatedMac, expectedMac)) {
            throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(expectedMac) + ", calculated: " + HexUtils.toHex(calculatedMac));
        }
    }

}
