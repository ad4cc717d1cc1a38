package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Vocabulary of SDK internal error codes
 */
public enum InternalErrorCode {

    /**
     * Generic error
     */
    SECURE_ELEMENT_ERROR,

    /**
     * Secure element not selected
     */
    SECURE_ELEMENT_NOT_SELECTED,

    /**
     * Secure element not present
     */
    SECURE_ELEMENT_NOT_PRESENT,

    /**
     * Decrypting endpoint data failed
     */
    DATA_STORAGE_DECRYPTION_FAILED,

    /**
     * Encrypting endpoint data failed
     */
    DATA_STORAGE_ENCRYPTION_FAILED,

    /**
     * Generic error
     */
    ENDPOINT_ERROR,

    /**
     * Endpoint is not set up
     */
    ENDPOINT_NOT_SETUP,

    /**
     * Endpoint permission denied
     */
    ENDPOINT_PERMISSION_DENIED,

    /**
     * Server communication failed
     */
    SERVER_COMMUNICATION_FAILED,

    /**
     * Sdk is busy
     */
    SDK_BUSY,

    /**
     * API session closed
     */
    API_SESSION_CLOSED,

    /**
     * API key session active
     */
    API_KEY_SESSION_ACTIVE,

    /**
     * Failed to create device
     */
    DEVICE_NOT_ELIGIBLE,

    /**
     * SDK is incompatible with the server
     */
    DEVICE_API_INCOMPATIBLE,

    /**
     * Failed to setup device, but possibly retryable.
     */
    DEVICE_SETUP_FAILED_RETRY,

    /**
     * Failed to setup device.
     */
    DEVICE_SETUP_FAILED,

    /**
     * Failed to create device because invitation code was unknown by server.
     */
    UNKNOWN_INVITATION_CODE,

    /**
     * Invalid SDK application.
     */
    INVALID_APPLICATION,

    /**
     * Internal SDK error
     */
    INTERNAL_ERROR,

    UNKNOWN_ERROR;


    /**
     * A null status word, or any status word other than the three permission-related ones, maps to
     * SECURE_ELEMENT_ERROR.
     */
    public static InternalErrorCode fromStatusWord(StatusWord statusWord) {

        InternalErrorCode result = InternalErrorCode.SECURE_ELEMENT_ERROR;
        if (statusWord != null) {
            if (statusWord == StatusWord.SECURITY_STATUS_NOT_SATISFIED
                    || statusWord == StatusWord.CONDITIONS_NOT_SATISFIED
                    || statusWord == StatusWord.COMMAND_NOT_ALLOWED) {
                result = InternalErrorCode.ENDPOINT_PERMISSION_DENIED;
            }
        }

        return result;
    }

    /**
     * Codes not listed below fall back to INTERNAL_ERROR. This includes SECURE_ELEMENT_ERROR,
     * ENDPOINT_PERMISSION_DENIED and UNKNOWN_ERROR. A null argument throws NullPointerException
     * from the switch.
     */
    public static MobileKeysApiErrorCode toSdkErrorCode(InternalErrorCode internalErrorCode) {

        MobileKeysApiErrorCode result = MobileKeysApiErrorCode.INTERNAL_ERROR;
        switch (internalErrorCode) {
            case DEVICE_API_INCOMPATIBLE:
                result = MobileKeysApiErrorCode.SDK_INCOMPATIBLE;
                break;
            case DEVICE_NOT_ELIGIBLE:
                result = MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE;
                break;
            case SDK_BUSY:
                result = MobileKeysApiErrorCode.SDK_BUSY;
                break;
            // A retryable setup failure is reported the same way as a communication failure, so
            // callers see SERVER_UNREACHABLE for both.
            case DEVICE_SETUP_FAILED_RETRY:
            case SERVER_COMMUNICATION_FAILED:
                result = MobileKeysApiErrorCode.SERVER_UNREACHABLE;
                break;
            // An invalid application surfaces as a plain setup failure rather than as its own
            // public code.
            case DEVICE_SETUP_FAILED:
            case INVALID_APPLICATION:
                result = MobileKeysApiErrorCode.DEVICE_SETUP_FAILED;
                break;
            case ENDPOINT_NOT_SETUP:
                result = MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP;
                break;
            case UNKNOWN_INVITATION_CODE:
                result = MobileKeysApiErrorCode.INVALID_INVITATION_CODE;
                break;
        }

        return result;
    }

    /**
     * Unrecognised status codes become INTERNAL_ERROR.
     */
    public static InternalErrorCode fromStatusCode(int code) {
        return fromStatusCode(code, INTERNAL_ERROR);
    }

    /**
     * Only 410 is recognised. Any other code, for example 500, returns defaultVal unchanged.
     */
    public static InternalErrorCode fromStatusCode(int code, InternalErrorCode defaultVal) {

        switch (code) {
            case 410:
                return DEVICE_API_INCOMPATIBLE;
        }

        return defaultVal;
    }
}
