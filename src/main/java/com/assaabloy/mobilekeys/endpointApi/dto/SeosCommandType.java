package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Type of a Seos command sent as SNMP APDUs.
 *
 */
public enum SeosCommandType {

    /**
     * valueOf matches these names exactly, so renaming a constant changes which strings are
     * accepted.
     */
    ISSUE, REVOKE, UPDATE, UNINSTALL, MIGRATE;

}
