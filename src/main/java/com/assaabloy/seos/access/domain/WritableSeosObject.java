package com.assaabloy.seos.access.domain;

/**
 * An object that can be written to an ADF, in the order of its AMR priority.
 */
public interface WritableSeosObject extends SeosObject {
    boolean writeEmpty();

    AmrObjectPriority amrObjectPriority();

    byte[] tlvEncode();
}
