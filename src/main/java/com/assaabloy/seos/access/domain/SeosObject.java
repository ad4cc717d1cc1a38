package com.assaabloy.seos.access.domain;

/**
 * A TLV object of the Seos file system.
 */
public interface SeosObject {
    SeosTag seosTag();

    byte[] seosData();
}
