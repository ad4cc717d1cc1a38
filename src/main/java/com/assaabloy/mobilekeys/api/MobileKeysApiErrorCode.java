package com.assaabloy.mobilekeys.api;

/**
 * Error codes, which can be returned from Mobile Keys SDK.
 */
public enum MobileKeysApiErrorCode {
    /**
     * An Internal error occurred in the MobileKeysAPI.
     */
    INTERNAL_ERROR,

    /**
     * Invalid invitation code supplied.
     */
    INVALID_INVITATION_CODE,

    /**
     * Setting up the Seos Service failed.
     */
    DEVICE_SETUP_FAILED,

    /**
     * Server not reachable.
     */
    SERVER_UNREACHABLE,

    /**
     * The SDK is not compatible with the remote server.
     */
    SDK_INCOMPATIBLE,

    /**
     * Starting the setup failed, as SDK was busy.
     */
    SDK_BUSY,

    /**
     * Device is not eligible to use the Mobile Keys SDK.
     */
    DEVICE_NOT_ELIGIBLE,

    /**
     * Endpoint is not setup.
     */
    ENDPOINT_NOT_SETUP

}
