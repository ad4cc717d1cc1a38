package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * An authenticated key exchange between the server and the secure element.
 */
public class AkeCommand extends SetupCommand {
}
