/*
 * Reports whether BLE and NFC can be used right now. Hardware support is read once at construction
 * and cached. Enabled and permission state are asked of the helpers on every call, so a readiness
 * check reflects toggles made after construction.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;

public class DeviceStatus {

    private boolean deviceSupportsBle;
    private boolean deviceSupportsHce;

    public DeviceStatus(Context context) {

        deviceSupportsBle = BleSupportHelper.supportsBle(context);
        deviceSupportsHce = NfcSupportHelper.supportsNfc(context);
    }

    /**
     * Short-circuits: when the cached BLE support flag is false, neither the enabled helper nor
     * the permission helper is called.
     */
    public boolean bluetoothReadyToGo(Context applicationContext) {
        return deviceSupportsBle && bluetoothEnabled(applicationContext) && bluetoothPermitted(applicationContext);
    }

    /**
     * Checks in the same order as bluetoothReadyToGo, using the cached flag from
     * NfcSupportHelper.supportsNfc.
     */
    public boolean nfcReadyToGo(Context applicationContext) {
        return deviceSupportsHce && nfcEnabled(applicationContext) && nfcPermitted(applicationContext);
    }

    public boolean supportsBle() {
        return deviceSupportsBle;
    }

    public boolean supportsNfc() {
        return deviceSupportsHce;
    }

    public boolean bluetoothEnabled(Context applicationContext) {
        return BleSupportHelper.isBleEnabled(applicationContext);
    }

    public boolean bluetoothPermitted(Context applicationContext) {
        return BleSupportHelper.hasBlePermission(applicationContext);
    }

    public boolean nfcEnabled(Context applicationContext) {
        return NfcSupportHelper.isNfcEnabled(applicationContext);
    }

    public boolean nfcPermitted(Context applicationContext) {
        return NfcSupportHelper.hasNfcPermission(applicationContext);
    }
}
