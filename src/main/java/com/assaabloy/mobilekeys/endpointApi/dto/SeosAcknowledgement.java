package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * The answer to a Seos command: whether it ran and the APDU responses it gave.
 */
public class SeosAcknowledgement {

    private CommandStatus commandStatus;
    private List<String> responseApdus;

    public SeosAcknowledgement withCommandStatus(CommandStatus commandStatus) {
        setCommandStatus(commandStatus);
        return this;
    }

    public SeosAcknowledgement withResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
        return this;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }
}
