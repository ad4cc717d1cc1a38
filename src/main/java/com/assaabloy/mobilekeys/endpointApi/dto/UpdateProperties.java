package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

/**
 * The endpoint's properties as the server takes them.
 */
public class UpdateProperties {

    private Map<EndpointApiProperty, String> properties;

    public UpdateProperties withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}
