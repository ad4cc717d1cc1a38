/*
 * Wraps a response APDU's bytes, copied on the way in and out so the instance cannot change. It
 * reads the two trailing bytes as the status word. The constructor rejects anything shorter than
 * two bytes, so status reads stay in range.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/**
 * A response APDU: data followed by the two status bytes.
 */
public class ApduResult {
    private static final byte MORE_DATA_SW1 = 0x61;

    private final byte[] bytes;

    public ApduResult(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A response APDU holds at least the status word");
        }
        this.bytes = ArrayUtils.copy(bytes);
    }

    public StatusWord status() {
        return StatusWord.fromBytes(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    public byte[] data() {
        // Everything before the status word; a two-byte answer gives an empty array.
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public boolean hasData() {
        return bytes.length > 2;
    }

    /**
     * 61xx: more data waits for a GET RESPONSE.
     */
    public boolean isMoreDataStatus() {
        // Only SW1 is compared. Example: 61 10 means more data and 90 00 does not.
        return bytes[bytes.length - 2] == MORE_DATA_SW1;
    }

    /**
     * Success, or success with more data to come.
     */
    public boolean isValidStatus() {
        return status() == StatusWord.NO_ERROR || isMoreDataStatus();
    }

    public byte[] toBytes() {
        return ArrayUtils.copy(bytes);
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
