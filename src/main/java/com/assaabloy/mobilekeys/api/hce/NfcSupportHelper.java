/*
 * Static checks for NFC card emulation: whether the device offers host card emulation, whether an
 * NFC adapter exists and is switched on, and whether the app holds the NFC permission.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.belnoren.PermissionUtils;

public class NfcSupportHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(NfcSupportHelper.class);

    private NfcSupportHelper() {}

    public static boolean supportsNfc(Context context) {
        boolean nfcSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

        LOGGER.debug("Device support, {}", nfcSupported);
        return nfcSupported;
    }

    public static boolean isNfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // A device without an NFC adapter gives null here, which reports not enabled instead of
        // throwing.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public static boolean hasNfcPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.NFC);
    }
}
