package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * The server's challenge for a migration: the APDUs to run.
 */
public class MigrationCommand {

    private List<String> apdus;

    public List<String> getApdus() {
        return apdus;
    }
}
