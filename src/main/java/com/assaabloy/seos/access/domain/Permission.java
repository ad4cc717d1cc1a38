package com.assaabloy.seos.access.domain;

/**
 * One byte of an access rule: who may read or write the object.
 */
public interface Permission {
    byte value();
}
