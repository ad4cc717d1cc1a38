/*
 * Holds one ADF entry as a data object with its type, an integer tag, a value, and zero or more
 * protected keys. The value is kept as a hex string and turned back into bytes on read. The three
 * static factories are the public way to build an entry, and each sets its own type and key list.
 * The no-argument constructor only leaves every field unset.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Collections;
import java.util.List;

public class AdfDtoEntry {

    private Type type;
    private int tag;
    /**
     * Both the constructor and setValue store the value through HexUtils.toHex, and getValue
     * decodes it with HexUtils.toBytes, so this field holds only hex text.
     */
    private String value;
    private List<AdfKeysetProtectedKey> keys;

    @SuppressWarnings("unused")
    private AdfDtoEntry() {

    }

    private AdfDtoEntry(Type type, SeosTag tag, byte[] value, List<AdfKeysetProtectedKey> protectedKeys) {
        this.type = type;
        this.tag = tag.tag();
        this.value = HexUtils.toHex(value);
        this.keys = protectedKeys;
    }

    /**
     * A data entry gets an empty key list instead of null, so callers can iterate getKeys without
     * a null check.
     */
    public static AdfDtoEntry data(SeosTag tag, byte[] value) {
        return new AdfDtoEntry(Type.DATA, tag, value, Collections.emptyList());
    }

    public static AdfDtoEntry keyset(SeosTag tag, byte[] value,
                                     List<AdfKeysetProtectedKey> protectedKeys) {
        return new AdfDtoEntry(Type.KEYSET, tag, value, protectedKeys);
    }

    public static AdfDtoEntry akeKeyset(SeosTag tag, byte[] value,
                                        AdfKeysetProtectedKey protectedKey) {
        // An AKE keyset always carries a list of exactly one protected key.
        return new AdfDtoEntry(Type.AKE_KEYSET, tag, value, Collections.singletonList(protectedKey));
    }

    public SeosTag seosTag() {
        // A new SeosTag is built from the stored int on each call, so a later setTag changes what
        // this returns.
        return new SeosTag(tag);
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public byte[] getValue() {
        return HexUtils.toBytes(value);
    }

    public void setValue(byte[] value) {
        this.value = HexUtils.toHex(value);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<AdfKeysetProtectedKey> getKeys() {
        return keys;
    }

    public void setKeys(List<AdfKeysetProtectedKey> keys) {
        this.keys = keys;
    }

    public enum Type {
        DATA,
        KEYSET,
        AKE_KEYSET
    }
}
