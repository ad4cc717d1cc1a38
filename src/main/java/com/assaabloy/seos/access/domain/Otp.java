package com.assaabloy.seos.access.domain;

import java.util.Arrays;

/**
 * The OTP object of an OTP profile. A GET DATA of it names in its selector which value to
 * answer, and the answer holds that value under the selector's tag.
 */
public final class Otp {
    public static final SeosTag OTP_TAG = new SeosTag(0xFF43);
    public static final byte[] NEXT_OTP_VALUE_SELECTOR = {(byte) 0x80};
    public static final byte[] COUNTER_VALUE_SELECTOR = {(byte) 0x81};

    private Otp() {
    }

    static byte[] valueFor(byte[] selector, byte[] otpData) {
        if (otpData.length < 2 || otpData[0] != selector[0]) {
            return null;
        }
        return Arrays.copyOfRange(otpData, 2, 2 + (otpData[1] & 0xFF));
    }
}
