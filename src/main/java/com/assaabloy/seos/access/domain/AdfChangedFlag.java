/*
 * Wraps the DF45 object. isChanged reports true at the first non-zero byte, and the nested parser
 * builds the object for tag DF45 whatever its parent or data.
 */
package com.assaabloy.seos.access.domain;

/**
 * Set by the card when an ADF changed; a non-zero byte means changed.
 */
public final class AdfChangedFlag extends SeosObjectBase {
    public static final SeosTag ADF_CHANGED_FLAG = new SeosTag(0xDF45);

    AdfChangedFlag(byte[] data) {
        super(ADF_CHANGED_FLAG, data);
    }

    public boolean isChanged() {
        // Empty data gives false; data of 00 00 01 gives true.
        for (byte b : seosData()) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    static class Parser implements Parsable<AdfChangedFlag> {
        @Override
        public AdfChangedFlag parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new AdfChangedFlag(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            // Only the tag decides; the parent and data are ignored.
            return ADF_CHANGED_FLAG.equals(tag);
        }
    }
}
