package com.assaabloy.mobilekeys.api.ble;

import java.util.Arrays;
import java.util.List;

/**
 * Each type owns a distinct single bit, so a set of supported types fits in one byte by OR-ing
 * masks, e.g. PROXIMITY | SEAMLESS = 0x05.
 */
public enum OpeningType {
    /**
     * Range-based authentication opening to open a reader based on its proximity.
     */
    PROXIMITY((byte) 0x01),

    /**
     * Range-based authentication opening to open a reader the mobile is moving towards.
     */
    MOTION((byte) 0x02),

    /**
     * Range-based authentication opening.
     */
    SEAMLESS((byte) 0x04),

    /**
     * Opening specific for the application.
     */
    APPLICATION_SPECIFIC((byte) 0x08);

    private final byte supportedBitMask;

    private OpeningType(byte supportedBitMask) {
        this.supportedBitMask = supportedBitMask;
    }

    public byte supportedBitMask() {
        return supportedBitMask;
    }

    public static List<OpeningType> allTypesAsList() {
        // Arrays.asList gives a fixed-size list in declaration order; add and remove throw.
        return Arrays.asList(OpeningType.values());
    }
}
