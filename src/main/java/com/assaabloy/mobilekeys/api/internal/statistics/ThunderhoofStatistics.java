/*
 * Per-device capability data that Gson builds from JSON in fromJson. It answers whether an opening
 * type or NFC is usable and which RSSI sensitivity to apply. The performance map is looked up by a
 * server-side type name, and any value other than "BLACKLISTED" counts as supported.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

public class ThunderhoofStatistics {

    private Map<String, String> performance;
    private String rssiCompensation;

    public ThunderhoofStatistics(Map<String, String> performance, String rssiCompensation) {

        this.performance = performance;
        this.rssiCompensation = rssiCompensation;
    }

    public static ThunderhoofStatistics fromJson(String json) {
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    /**
     * Throws IllegalArgumentException for opening types that openingTypeToServerType does not map;
     * a mapped type with no entry in the map counts as supported.
     */
    public boolean supportsOpeningType(OpeningType openingType) {

        String perf = performance.get(openingTypeToServerType(openingType));
        return isSupportedValue(perf);
    }

    public boolean supportsNfc() {
        String perf = performance.get("NFC");
        return isSupportedValue(perf);
    }

    /**
     * A null value from a missing key counts as supported; only the exact string "BLACKLISTED"
     * disables a feature.
     */
    private boolean isSupportedValue(String value) {
        return (value == null || !value.equals("BLACKLISTED"));
    }

    private String openingTypeToServerType(OpeningType openingType) {

        String result;

        switch (openingType) {

            case SEAMLESS:
                //Seamless
                result = "BLE_SEAMLESS";
                break;

            case MOTION:
                result = "BLE_TG";
                break;

            case PROXIMITY:
                result = "BLE_TAP";
                break;

            case APPLICATION_SPECIFIC:
                //Application Specific
                result = "BLE_APP";
                break;
            default:
                throw new IllegalArgumentException("Unknown opening type: " + openingType);
        }

        return result;
    }

    /**
     * A null or unrecognized name makes valueOf throw, and the catch turns that into NORMAL
     * instead of an error.
     */
    public RssiSensitivity rssiCompensation() {

        try {
            return RssiSensitivity.valueOf(rssiCompensation);
        }
        catch (Exception e) {
            return RssiSensitivity.NORMAL;
        }

    }
}
