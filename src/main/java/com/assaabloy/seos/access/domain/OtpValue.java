/*
 * Holds the next one-time password taken from an FF43 answer whose selector byte is 80. The parser
 * accepts only answers of that shape, so counter answers go to OtpCounter.
 */
package com.assaabloy.seos.access.domain;

import java.nio.charset.StandardCharsets;

/**
 * The next one-time password, as its ASCII digits.
 */
public final class OtpValue extends SeosObjectBase {
    private final String formatted;

    OtpValue(byte[] data) {
        super(Otp.OTP_TAG, data);
        // The value follows the selector and length bytes. For example, 80 02 34 32 gives "42".
        this.formatted = new String(Otp.valueFor(Otp.NEXT_OTP_VALUE_SELECTOR, data), StandardCharsets.US_ASCII);
    }

    public String formatted() {
        return formatted;
    }

    static class Parser implements Parsable<OtpValue> {
        @Override
        public OtpValue parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new OtpValue(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return Otp.OTP_TAG.equals(tag) && Otp.valueFor(Otp.NEXT_OTP_VALUE_SELECTOR, data) != null;
        }
    }
}
