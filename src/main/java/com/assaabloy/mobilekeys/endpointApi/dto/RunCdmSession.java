package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A card data management session that writes the endpoint's file system.
 */
public class RunCdmSession extends SetupCommand {
}
