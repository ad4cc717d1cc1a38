package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Checked exception, which describes exceptional conditions in the Mobile Keys SDK,
 * e.g. errors from SEOS reader SDK.
 * Mobile Keys SDK exceptions mask/abstract internal exceptions to API exception users.
 */
@SuppressWarnings("WeakerAccess")
public class MobileKeysException extends Exception {
    private static final String UNKNOWN_CAUSE = "Unknown cause";

    private final MobileKeysApiErrorCode errorCode;
    private final ErrorStatus errorStatus;

    /**
     * InternalErrorCode constructors are mapped to public codes through toSdkErrorCode. Every
     * constructor ends in the four-argument one; only that one sets a message, and the others
     * leave it null.
     */
    public MobileKeysException(InternalErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public MobileKeysException(InternalErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    public MobileKeysException(InternalErrorCode errorCode,
                               Throwable cause,
                               StatusWord statusWord) {
        this(InternalErrorCode.toSdkErrorCode(errorCode), cause, statusWord);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode,
                               Throwable cause,
                               StatusWord statusWord) {
        this(null, errorCode, cause, statusWord);
    }

    public MobileKeysException(String message,
                               MobileKeysApiErrorCode errorCode,
                               Throwable cause,
                               StatusWord statusWord) {
        super(message, cause);
        this.errorCode = errorCode;
        // An ErrorStatus is always created, so getErrorStatus never returns null. Its asHex and
        // asBytes require a non-null statusWord.
        this.errorStatus = new ErrorStatus(statusWord);
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns "Unknown cause" only when there is no cause. A cause whose message is null yields
     * null.
     */
    public String getCauseMessage() {
        return getCause() != null ? getCause().getMessage() : UNKNOWN_CAUSE;
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    /**
     * Container for the error status from the SEOS OS.
     */
    public static class ErrorStatus {
        private StatusWord statusWord;

        public ErrorStatus(StatusWord statusWord) {
            this.statusWord = statusWord;
        }

        /**
         * Retrieve a hex encoded representation of the error status word.
         * @return hex encoded error status word
         */
        public String asHex() {
            return statusWord.toHexString();
        }

        /**
         * Retrieve this error status word as byte array.
         * @return error status word as byte array
         */
        public byte[] asBytes() {
            return statusWord.toBytes();
        }

        /**
         * Equality and hashCode go by the status word alone. Two statuses holding null words are
         * equal.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ErrorStatus)) {
                return false;
            }

            ErrorStatus that = (ErrorStatus) object;

            return statusWord != null
                    ? statusWord.equals(that.statusWord)
                    : that.statusWord == null;
        }

        @Override
        public int hashCode() {
            return statusWord != null ? statusWord.hashCode() : 0;
        }
    }
}
