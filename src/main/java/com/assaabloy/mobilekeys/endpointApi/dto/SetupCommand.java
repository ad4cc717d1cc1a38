package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * A step of the endpoint setup that the server asks for: its type, the setup it belongs to and
 * the APDUs to run on the secure element, whose answers go back to the server.
 */
public class SetupCommand {

    private SetupCommandType commandType;
    private String setupId;
    private List<String> apdus;

    public SetupCommandType getCommandType() {
        return commandType;
    }

    public String getSetupId() {
        return setupId;
    }

    public List<String> getApdus() {
        return apdus;
    }
}
