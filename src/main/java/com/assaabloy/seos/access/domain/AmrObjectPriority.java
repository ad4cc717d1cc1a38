package com.assaabloy.seos.access.domain;

/**
 * The order in which an application management request writes an ADF's objects.
 */
public enum AmrObjectPriority {
    OID_PRIORITY(0),
    DIVERSIFIER_PRIORITY(1),
    KEYSET_PRIORITY(2),
    DATA_PRIORITY(3),
    ACCESS_LIST_PRIORITY(4);

    private final int priority;

    AmrObjectPriority(int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }
}
