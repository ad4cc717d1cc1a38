package com.assaabloy.seos.access.domain;

/**
 * The key slots of an ADF. A keyset is stored under DF00 plus its number; a key reference sets the
 * top bit for the global (GDF) key of that number.
 */
public enum KeyNumber {
    KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9;

    private static final int KEYSET_TAG_BASE = 0xDF00;
    private static final int GLOBAL_KEY_BIT = 0x80;

    public byte keyReference(boolean global) {
        return (byte) (ordinal() | (global ? GLOBAL_KEY_BIT : 0));
    }

    public SeosTag seosTag() {
        return new SeosTag(KEYSET_TAG_BASE + ordinal());
    }

    public static KeyNumber fromSeosTag(SeosTag tag) {
        for (KeyNumber keyNumber : values()) {
            if (keyNumber.seosTag().tagClearConstructed() == tag.tagClearConstructed()) {
                return keyNumber;
            }
        }
        throw new IllegalArgumentException("No key number for tag " + tag.toHexString());
    }
}
