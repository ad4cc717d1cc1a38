/*
 * The read-only object under tag DF47 that names the disabled ADF a reader asked for last.
 */
package com.assaabloy.seos.access.domain;

/**
 * The disabled ADF that a reader asked for last.
 */
public final class LastAccessedDisabledAdf extends SeosObjectBase {
    public static final SeosTag LAST_ACCESSED_DISABLED_ADF_TAG = new SeosTag(0xDF47);

    LastAccessedDisabledAdf(byte[] data) {
        super(LAST_ACCESSED_DISABLED_ADF_TAG, data);
    }

    static class Parser implements Parsable<LastAccessedDisabledAdf> {
        @Override
        public LastAccessedDisabledAdf parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new LastAccessedDisabledAdf(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            // Equality is on the full tag, so only DF47 matches. FF47 does not.
            return LAST_ACCESSED_DISABLED_ADF_TAG.equals(tag);
        }
    }
}
