/*
 * Fluent DTO: each with-method stores its argument as given and returns this same instance, so
 * calls chain. A field not set stays null, and the map is kept by reference.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

/**
 * The answer to a migration challenge, with the endpoint's properties.
 */
public class MigrationAcknowledgement {

    private String acknowledgement;
    private Map<EndpointApiProperty, String> properties;

    public MigrationAcknowledgement withAcknowledgement(String acknowledgement) {
        this.acknowledgement = acknowledgement;
        return this;
    }

    public MigrationAcknowledgement withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}
