package com.assaabloy.seos.access.domain;

/**
 * Turns a TLV read from the card into its object. tag is the TLV's tag, parent the tag that was
 * asked for.
 */
public interface Parsable<T extends SeosObject> {
    T parse(SeosTag tag, SeosTag parent, byte[] data);

    boolean canParse(SeosTag tag, SeosTag parent, byte[] data);
}
