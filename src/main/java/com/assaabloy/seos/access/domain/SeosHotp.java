/*
 * The read-only HOTP object under tag DF44. The raw bytes are kept as read.
 */
package com.assaabloy.seos.access.domain;

/**
 * An HOTP value of the older OTP profile.
 */
public final class SeosHotp extends SeosObjectBase {
    public static final SeosTag HOTP_TAG = new SeosTag(0xDF44);

    SeosHotp(byte[] data) {
        super(HOTP_TAG, data);
    }

    static class Parser implements Parsable<SeosHotp> {
        @Override
        public SeosHotp parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new SeosHotp(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return HOTP_TAG.equals(tag);
        }
    }
}
