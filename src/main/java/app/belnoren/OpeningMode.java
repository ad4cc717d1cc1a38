/*
 * Maps each opening mode to a BLE opening type, with NFC tied to no type; lookups go either by
 * constant name or by opening type.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

/**
 * Opening mode that define BLE open performed by the Mobile Key App.
 */

public enum OpeningMode {
    NFC(null),
    BLE_TAP(OpeningType.PROXIMITY),
    BLE_TG(OpeningType.MOTION),
    BLE_SEAMLESS(OpeningType.SEAMLESS),
    BLE_APP(OpeningType.APPLICATION_SPECIFIC);

    private final OpeningType openingType;

    public static OpeningMode fromName(String name) {
        return OpeningMode.valueOf(OpeningMode.class, name);
    }

    OpeningMode(OpeningType openingType) {
        this.openingType = openingType;
    }

    /**
     * Compares by reference, so a null opening type matches NFC; a non-null type with no matching
     * constant throws EnumConstantNotPresentException.
     */
    public static OpeningMode fromOpeningType(OpeningType openingType) {
        for (OpeningMode openingMode : values()) {
            if (openingType == openingMode.openingType) {
                return openingMode;
            }
        }
        throw new EnumConstantNotPresentException(OpeningMode.class, openingType.name());
    }
}
