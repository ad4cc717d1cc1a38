package com.assaabloy.mobilekeys.api.ble;

/**
 * The reader protocol a reader advertises.
 */
public enum ReaderVersion {
    V0, V1, V1NA
}
