/*
 * Describes what to select on the card: an ADF or an extended ADF, each needing a primary OID, or
 * a GDF with an optional OID, or an empty selection. The private constructors are reached only
 * through the static factories.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.Oid;

public final class Select {
    private Type type;
    private Oid adfOid;
    private Oid[] additionalAdfOids;

    private Select(Type type, Oid adfOid, Oid... additionalAdfOids) {
        this.type = type;
        this.adfOid = adfOid;
        this.additionalAdfOids = additionalAdfOids;
    }

    private Select(Type type) {
        // With the varargs constructor, this passes a null adfOid and an empty additional array,
        // so additionalAdfOids() returns an empty array for EMPTY and GDF selections.
        this(type, null);
    }

    public static Select selectEmptySeos() {
        return new Select(Type.EMPTY);
    }

    public static Select selectGdf() {
        return new Select(Type.GDF);
    }

    public static Select selectGdf(Oid iccPkcs15) {
        return new Select(Type.GDF, iccPkcs15);
    }

    public static Select selectAdf(Oid adfOid, Oid... additionalAdfOids) {
        if (adfOid == null) {
            throw new IllegalArgumentException("adfOid must not be null");
        }
        return new Select(Type.ADF, adfOid, additionalAdfOids);
    }

    public static Select extendedSelectAdf(Oid adfOid, Oid... additionalAdfOids) {
        if (adfOid == null) {
            throw new IllegalArgumentException("adfOid must not be null");
        }
        return new Select(Type.EXTENDED_ADF, adfOid, additionalAdfOids);
    }

    Type type() {
        return type;
    }

    Oid adfOid() {
        return adfOid;
    }

    /**
     * Each call returns a new array, filled with Oid.copyOf of each stored element, so changes to
     * the returned array do not reach this Select.
     */
    Oid[] additionalAdfOids() {
        Oid[] result = new Oid[additionalAdfOids.length];
        for (int i = 0; i < additionalAdfOids.length; i++) {
            result[i] = Oid.copyOf(additionalAdfOids[i]);
        }

        return result;
    }

    enum Type {
        ADF, GDF, EMPTY, EXTENDED_ADF
    }

}
