/*
 * Holds the value used to diversify an ADF's keys, always under tag CF. An application management
 * request writes it at priority 1, right after the OID at priority 0.
 */
package com.assaabloy.seos.access.domain;

/**
 * The value an ADF's keys are diversified with.
 */
public final class Diversifier extends WritableSeosObjectBase {
    public static final SeosTag DIVERSIFIER_TAG = new SeosTag(0xCF);

    public Diversifier(byte[] data) {
        super(DIVERSIFIER_TAG, data, false, AmrObjectPriority.DIVERSIFIER_PRIORITY);
    }

    static class Parser implements Parsable<Diversifier> {
        @Override
        public Diversifier parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new Diversifier(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            // The tag must be exactly CF, so the parser ignores any other tag.
            return DIVERSIFIER_TAG.equals(tag);
        }
    }
}
