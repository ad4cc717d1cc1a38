/*
 * An SDK failure that always carries an internal error code and may also carry a cause and a
 * secure element status word. Every constructor delegates to the four-argument one. Only that
 * constructor can set the status word, so it is null in every other case.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * An SDK failure with its internal error code and, from the secure element, its status word.
 */
public class ApiException extends RuntimeException {
    private final InternalErrorCode errorCode;
    private final StatusWord errorStatus;

    /**
     * With no message given, the message is String.valueOf(errorCode), so a null code gives the
     * text "null".
     */
    public ApiException(InternalErrorCode errorCode) {
        this(errorCode, null, null, String.valueOf(errorCode));
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null, String.valueOf(errorCode));
    }

    public ApiException(InternalErrorCode errorCode, String message) {
        this(errorCode, null, null, message);
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause, String message) {
        this(errorCode, cause, null, message);
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause, StatusWord errorStatus, String message) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorStatus = errorStatus;
    }

    public InternalErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Null unless the four-argument constructor was given a status word.
     */
    public StatusWord getErrorStatus() {
        return errorStatus;
    }
}
