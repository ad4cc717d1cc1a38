package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/**
 * The object identifier of an ADF. An enabled ADF's OID is written under the ASN.1 OID tag, a
 * disabled one's under DISABLED_OID_TAG.
 */
public final class Oid extends WritableSeosObjectBase {
    public static final SeosTag ENABLED_OID_TAG = new SeosTag(0x06);
    public static final SeosTag DISABLED_OID_TAG = new SeosTag(0x86);

    public Oid(byte[] data) {
        this(data, true);
    }

    public Oid(byte[] data, boolean active) {
        super(active ? ENABLED_OID_TAG : DISABLED_OID_TAG, data, false, AmrObjectPriority.OID_PRIORITY);
    }

    public static Oid copyOf(Oid oid) {
        return new Oid(oid.seosData(), oid.active());
    }

    public String dataAsHex() {
        return HexUtils.toHex(seosData());
    }

    public boolean active() {
        return ENABLED_OID_TAG.equals(seosTag());
    }

    /**
     * The same OID whether the ADF is enabled or not.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Oid && Arrays.equals(((Oid) o).seosData(), seosData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(seosData());
    }

    static class Parser implements Parsable<Oid> {
        @Override
        public Oid parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new Oid(data, ENABLED_OID_TAG.equals(tag));
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return ENABLED_OID_TAG.equals(tag) || DISABLED_OID_TAG.equals(tag);
        }
    }
}
