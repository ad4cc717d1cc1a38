package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * The last step: the endpoint's keys and identity.
 */
public class Personalize extends SetupCommand {
}
