/*
 * Maps the command type of a server command to the progress type that callbacks report for it.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/**
 * What a server command in progress does to the keys.
 */
public enum ProgressType {
    KEY_ISSUED, KEY_REVOKED, KEY_UPDATED, ENDPOINT_UNINSTALLED, ENDPOINT_MIGRATED;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        switch (commandType) {
            case ISSUE:
                return KEY_ISSUED;
            case REVOKE:
                return KEY_REVOKED;
            case UPDATE:
                return KEY_UPDATED;
            case UNINSTALL:
                return ENDPOINT_UNINSTALLED;
            // Any command type other than the four listed maps to ENDPOINT_MIGRATED, and a null
            // commandType throws NullPointerException at the switch.
            default:
                return ENDPOINT_MIGRATED;
        }
    }
}
