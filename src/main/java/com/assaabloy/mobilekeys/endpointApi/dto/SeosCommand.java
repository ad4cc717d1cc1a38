/*
 * Mutable holder for one Seos command: an id, its type and the SNMP APDUs as strings. Each with*
 * method delegates to the matching setter and returns this, so the fields can be filled in one
 * chained expression.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class SeosCommand {

    private String commandId;
    private SeosCommandType seosCommandType;
    private List<String> snmpApdus;

    public SeosCommand withCommandId(String commandId) {
        setCommandId(commandId);
        return this;
    }

    public SeosCommand withSeosCommandType(SeosCommandType seosCommandType) {
        setSeosCommandType(seosCommandType);
        return this;
    }

    public SeosCommand withSnmpApdus(List<String> snmpApdus) {
        setSnmpApdus(snmpApdus);
        return this;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public void setSeosCommandType(SeosCommandType seosCommandType) {
        this.seosCommandType = seosCommandType;
    }

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }

    /**
     * The list reference is stored as passed, so later changes to the caller's list show through
     * here.
     */
    public void setSnmpApdus(List<String> snmpApdus) {
        this.snmpApdus = snmpApdus;
    }

}
