package com.assaabloy.seos.access.util;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.SeosTag;

/**
 * The SDK's Seos identifiers, kept in this one class. The Seos applet AID lies in the Seos AID
 * range (the prefix in ApduUtils); the file system applet lies outside it.
 */
public final class SeosConstants {
    private static final byte[] SEOS_APPLET_AID = HexUtils.toBytes("A000000440000601000101");
    private static final byte[] SEOS_FILE_SYSTEM_APPLET_AID = HexUtils.toBytes("A000000440000602000101");
    /**
     * The encoded root OID, 1.3.6.1.4.1.58000.1.
     */
    private static final byte[] SEOS_ROOT_OID = HexUtils.toBytes("2B0601040183C51001");
    /**
     * File system size (2 bytes) and number of ADFs (1 byte) that a reset initializes.
     */
    private static final byte[] DEFAULT_INIT_FILESYSTEM_PARAMS = HexUtils.toBytes("2000 10");

    public static final SeosTag ADD_REMOVE_ADF_PERMISSION_TAG = new SeosTag(0xDF3A);
    public static final SeosTag INS_CORE_ADMINISTRATION_PERMISSION_TAG = new SeosTag(0xDF3B);

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return ArrayUtils.copy(SEOS_APPLET_AID);
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return ArrayUtils.copy(SEOS_FILE_SYSTEM_APPLET_AID);
    }

    public static byte[] getSeosRootOid() {
        return ArrayUtils.copy(SEOS_ROOT_OID);
    }

    public static byte[] getDefaultInitFilesystemParams() {
        return ArrayUtils.copy(DEFAULT_INIT_FILESYSTEM_PARAMS);
    }
}
