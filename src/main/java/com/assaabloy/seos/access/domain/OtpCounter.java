/*
 * Holds the OTP counter taken from an FF43 answer whose selector byte is 81. The parser accepts
 * only answers of that shape, so the OTP value answer goes to OtpValue instead.
 */
package com.assaabloy.seos.access.domain;

import java.math.BigInteger;

/**
 * The OTP counter, an unsigned big-endian number.
 */
public final class OtpCounter extends SeosObjectBase {
    private final long counter;

    OtpCounter(byte[] data) {
        super(Otp.OTP_TAG, data);
        // Bytes 2 onward, as many as byte 1 gives, are read as an unsigned number. For example, 81
        // 02 01 00 gives 256.
        this.counter = new BigInteger(1, Otp.valueFor(Otp.COUNTER_VALUE_SELECTOR, data)).longValue();
    }

    public long counter() {
        return counter;
    }

    static class Parser implements Parsable<OtpCounter> {
        @Override
        public OtpCounter parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new OtpCounter(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return Otp.OTP_TAG.equals(tag) && Otp.valueFor(Otp.COUNTER_VALUE_SELECTOR, data) != null;
        }
    }
}
