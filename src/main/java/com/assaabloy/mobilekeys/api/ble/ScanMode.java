package com.assaabloy.mobilekeys.api.ble;

/**
 * How eagerly the phone scans for readers.
 */
public enum ScanMode {
    OPTIMIZE_POWER_CONSUMPTION,
    OPTIMIZE_PERFORMANCE
}
