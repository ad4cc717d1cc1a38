/*
 * Hears that scanning started or stopped, one method for each.
 */
package com.assaabloy.mobilekeys.api.ble;

public interface ScanStateListener {
    void onScanningStarted();

    void onScanningStopped();
}
