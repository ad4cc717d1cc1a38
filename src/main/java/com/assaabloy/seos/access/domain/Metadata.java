/*
 * Gives typed access to the key description record under FF42. The constructor splits the record
 * into a map from field tag to value. Text fields decode as UTF-8, and the two date fields decode
 * as unsigned big-endian seconds turned into UTC calendars. Any field that is absent gives null.
 */
package com.assaabloy.seos.access.domain;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * The description of a key that an ADF carries: texts in UTF-8 and dates in seconds since the
 * epoch, each under its own tag.
 */
public final class Metadata extends SeosObjectBase {
    public static final SeosTag METADATA_TAG = new SeosTag(0xFF42);
    private static final int LABEL = 0x80;
    private static final int EXTERNAL_ID = 0x81;
    private static final int ISSUER = 0x82;
    private static final int TYPE = 0x83;
    private static final int CARD_NUMBER = 0x84;
    private static final int CONFIG_URL = 0x85;
    private static final int READBACK_URL = 0x86;
    private static final int BEGIN_DATE = 0x87;
    private static final int END_DATE = 0x88;

    private final Map<Integer, byte[]> fields;

    Metadata(byte[] data) {
        super(METADATA_TAG, data);
        // The record is split once, when the object is built. If a field tag repeats, its last
        // value is the one kept.
        this.fields = SeosInputStream.readFields(data);
    }

    public String label() {
        return text(LABEL);
    }

    public String externalId() {
        return text(EXTERNAL_ID);
    }

    public String issuer() {
        return text(ISSUER);
    }

    public String type() {
        return text(TYPE);
    }

    public String cardNumber() {
        return text(CARD_NUMBER);
    }

    public String configUrl() {
        return text(CONFIG_URL);
    }

    public String readbackUrl() {
        return text(READBACK_URL);
    }

    public Calendar beginDate() {
        return date(BEGIN_DATE);
    }

    public Calendar endDate() {
        return date(END_DATE);
    }

    private String text(int tag) {
        byte[] value = fields.get(tag);
        // Invalid UTF-8 sequences are replaced rather than raising an error.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private Calendar date(int tag) {
        byte[] value = fields.get(tag);
        if (value == null) {
            return null;
        }
        // A new UTC calendar is built on each call, so callers may change the one they get.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The seconds are scaled to milliseconds. For example, 00 00 0E 10 is 3600 seconds, which
        // gives 3,600,000 ms after the epoch. Values wider than 8 bytes keep only their low 64
        // bits.
        calendar.setTimeInMillis(new BigInteger(1, value).longValue() * 1000);
        return calendar;
    }

    static class Parser implements Parsable<Metadata> {
        @Override
        public Metadata parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new Metadata(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return METADATA_TAG.equals(tag);
        }
    }
}
