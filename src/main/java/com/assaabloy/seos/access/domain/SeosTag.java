package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * A BER tag of one to three bytes, kept as its int value (0x06, 0xDF05, 0xFF6E).
 */
public final class SeosTag {
    private static final int CONSTRUCTED_BIT = 0x20;

    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    /**
     * The number part: the low five bits of a one-byte tag, the last byte of a longer one.
     */
    public int tagNumber() {
        return tag > 0xFF ? tag & 0x7F : tag & 0x1F;
    }

    public byte[] toBytes() {
        int length = tag > 0xFFFF ? 3 : tag > 0xFF ? 2 : 1;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (tag >> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    /**
     * The tag with the constructed bit of its first byte cleared: FF6E gives DF6E.
     */
    public int tagClearConstructed() {
        return tag & ~(CONSTRUCTED_BIT << (8 * (toBytes().length - 1)));
    }

    /**
     * Primitive DF30 to DF7F and constructed FF30 to FF7F are the Seos applet's own.
     */
    public boolean isInSeosReservedRange() {
        int primitive = tagClearConstructed();
        return primitive >= 0xDF30 && primitive <= 0xDF7F;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeosTag && ((SeosTag) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
