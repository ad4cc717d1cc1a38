/*
 * The basic TLV object: a tag with its value bytes. SeosInputStream returns it for raw reads, and
 * the typed objects extend it.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

public class SeosObjectBase implements SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    public SeosObjectBase(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    @Override
    public String toString() {
        // Prints the class name, so subclasses print their own names. For example, "MemoryQuota
        // DF46: …".
        return getClass().getSimpleName() + " " + tag.toHexString() + ": " + HexUtils.toHex(seosData());
    }
}
