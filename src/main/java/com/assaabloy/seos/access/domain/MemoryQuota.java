/*
 * The read-only object under tag DF46 that gives an ADF's memory allowance. The raw bytes are kept
 * as read.
 */
package com.assaabloy.seos.access.domain;

/**
 * The memory an ADF may take.
 */
public final class MemoryQuota extends SeosObjectBase {
    public static final SeosTag MEMORY_QUOTA_TAG = new SeosTag(0xDF46);

    MemoryQuota(byte[] data) {
        super(MEMORY_QUOTA_TAG, data);
    }

    static class Parser implements Parsable<MemoryQuota> {
        @Override
        public MemoryQuota parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new MemoryQuota(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return MEMORY_QUOTA_TAG.equals(tag);
        }
    }
}
