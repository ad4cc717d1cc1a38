/*
 * Static checks for whether the device can and may use BLE: OS level, hardware feature, adapter
 * state, gyroscope feature and the permissions scanning needs. Each check reads system state when
 * called and keeps nothing between calls.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.belnoren.PermissionUtils;

public final class BleSupportHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleSupportHelper.class);

    private BleSupportHelper() {
    }

    public static boolean osSupportsBle() {
        LOGGER.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);

        // BLE APIs exist from API 18, so any older version reports no support.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hardwareSupportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean supportsBle(Context context) {
        // Both checks run and are logged before they are combined, so the log shows each result
        // even when the first one fails.
        boolean osSupportsBle = osSupportsBle();
        boolean hardwareSupportsBle = hardwareSupportsBle(context);

        LOGGER.debug("OS support, {}, hardware support: {}", osSupportsBle, hardwareSupportsBle);

        return osSupportsBle && hardwareSupportsBle;
    }

    @SuppressWarnings("deprecation")
    public static boolean isBleEnabled(Context context) {
        // wrap everything in try-catch as SecurityException can happen
        boolean enabled = false;
        try {
            // check permissions first, otherwise we'll get a potential SecurityException
            if (PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
                BluetoothAdapter adapter;
                // Above API 17 the adapter comes from BluetoothManager, which exists from API 18;
                // older versions use the static default adapter.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = manager.getAdapter();
                } else {
                    adapter = BluetoothAdapter.getDefaultAdapter();
                }
                // A device without a Bluetooth adapter yields null here and is reported as
                // disabled.
                enabled = (adapter != null) && adapter.isEnabled();
            }
        } catch (final SecurityException e) {
            // we get security exception if we don't have the permissions
            LOGGER.warn("SecurityException working accessing bluetooth");
        }

        return enabled;
    }

    public static boolean supportsGyro(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    public static boolean hasBlePermission(Context context) {
        // The result starts true and each &= turns it false on a missing permission. Location
        // counts if either coarse or fine is granted, so fine only, plus both Bluetooth
        // permissions, gives true.
        boolean result = true;

        boolean hasLocationPermission = PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        result &= hasLocationPermission;
        result &= PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH);
        result &= PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN);

        return result;
    }

}
