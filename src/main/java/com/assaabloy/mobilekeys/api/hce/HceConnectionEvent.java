/*
 * Immutable event for an HCE session change: opened, closed with a status code, or an
 * informational result taken from an APDU status word. Instances come only from the three static
 * factories, which fill the unused fields with -1 for status and INFO_NO_INFO for info. HceService
 * dispatches these events over the EventBus, and HceConnectionCallback routes them to a listener.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.seos.access.apdu.StatusWord;

public class HceConnectionEvent {

    /**
     * Codes handed to listeners. Each value except INFO_NO_INFO is produced from exactly one
     * StatusWord constant in fromStatusWord. INFO_NO_INFO marks events that carry no info.
     */
    public enum HceConnectionInfoType {
        INFO_NO_INFO,
        INFO_NO_ERROR,
        INFO_APPLET_SELECT_FAILED,
        INFO_BYTES_REMAINING,
        INFO_CLA_NOT_SUPPORTED,
        INFO_COMMAND_NOT_ALLOWED,
        INFO_CONDITIONS_NOT_SATISFIED,
        INFO_CORRECT_LENGTH,
        INFO_DATA_INVALID,
        INFO_SECURE_MESSAGING_DATA_INCORRECT,
        INFO_FILE_FULL,
        INFO_FILE_INVALID,
        INFO_FILE_NOT_FOUND,
        INFO_FUNCTION_NOT_SUPPORTED,
        INFO_INCORRECT_PARAMETERS_P1P2,
        INFO_INS_NOT_SUPPORTED,
        INFO_RECORD_NOT_FOUND,
        INFO_SECURITY_STATUS_NOT_SATISFIED,
        INFO_UNKNOWN,
        INFO_WRONG_DATA,
        INFO_WRONG_LENGTH,
        INFO_WRONG_PARAMETERS_P1P2;

        /**
         * Compares by reference, so only the shared StatusWord constants match. A null argument or
         * any other instance falls through to INFO_NO_INFO.
         */
        static HceConnectionInfoType fromStatusWord(StatusWord statusWord) {
            if (statusWord == StatusWord.NO_ERROR) {
                return INFO_NO_ERROR;
            }
            if (statusWord == StatusWord.APPLET_SELECT_FAILED) {
                return INFO_APPLET_SELECT_FAILED;
            }
            if (statusWord == StatusWord.BYTES_REMAINING) {
                return INFO_BYTES_REMAINING;
            }
            if (statusWord == StatusWord.CLA_NOT_SUPPORTED) {
                return INFO_CLA_NOT_SUPPORTED;
            }
            if (statusWord == StatusWord.COMMAND_NOT_ALLOWED) {
                return INFO_COMMAND_NOT_ALLOWED;
            }
            if (statusWord == StatusWord.CONDITIONS_NOT_SATISFIED) {
                return INFO_CONDITIONS_NOT_SATISFIED;
            }
            if (statusWord == StatusWord.CORRECT_LENGTH) {
                return INFO_CORRECT_LENGTH;
            }
            if (statusWord == StatusWord.DATA_INVALID) {
                return INFO_DATA_INVALID;
            }
            // From here on several names differ between the two types: this pair,
            // FUNC_NOT_SUPPORTED, and the two P1P2 codes. Match them by this mapping, not by name.
            if (statusWord == StatusWord.SECURE_MESSAGING_INCORRECT) {
                return INFO_SECURE_MESSAGING_DATA_INCORRECT;
            }
            if (statusWord == StatusWord.FILE_FULL) {
                return INFO_FILE_FULL;
            }
            if (statusWord == StatusWord.FILE_INVALID) {
                return INFO_FILE_INVALID;
            }
            if (statusWord == StatusWord.FILE_NOT_FOUND) {
                return INFO_FILE_NOT_FOUND;
            }
            if (statusWord == StatusWord.FUNC_NOT_SUPPORTED) {
                return INFO_FUNCTION_NOT_SUPPORTED;
            }
            if (statusWord == StatusWord.INCORRECT_P1P2) {
                return INFO_INCORRECT_PARAMETERS_P1P2;
            }
            if (statusWord == StatusWord.INS_NOT_SUPPORTED) {
                return INFO_INS_NOT_SUPPORTED;
            }
            if (statusWord == StatusWord.RECORD_NOT_FOUND) {
                return INFO_RECORD_NOT_FOUND;
            }
            if (statusWord == StatusWord.SECURITY_STATUS_NOT_SATISFIED) {
                return INFO_SECURITY_STATUS_NOT_SATISFIED;
            }
            if (statusWord == StatusWord.UNKNOWN) {
                return INFO_UNKNOWN;
            }
            if (statusWord == StatusWord.WRONG_DATA) {
                return INFO_WRONG_DATA;
            }
            if (statusWord == StatusWord.WRONG_LENGTH) {
                return INFO_WRONG_LENGTH;
            }
            if (statusWord == StatusWord.WRONG_P1P2) {
                return INFO_WRONG_PARAMETERS_P1P2;
            }

            return INFO_NO_INFO;
        }
    }

    /**
     * Decides which field carries meaning: status for CONNECTION_CLOSED, info for CONNECTION_INFO,
     * and neither for CONNECTION_OPENED.
     */
    enum HceConnectionEventType {
        CONNECTION_OPENED,
        CONNECTION_CLOSED,
        CONNECTION_INFO
    }


    private final HceConnectionEventType eventType;
    /**
     * Meaningful only for CONNECTION_CLOSED. The other factories store -1.
     */
    private final int status;
    private final HceConnectionInfoType info;

    /**
     * The factories are package-private, so only code in this package, such as HceService, creates
     * events.
     */
    static HceConnectionEvent connectionOpened() {
        return new HceConnectionEvent(HceConnectionEventType.CONNECTION_OPENED, -1, HceConnectionInfoType.INFO_NO_INFO);
    }

    /**
     * Stores the status as given. HceService passes the reason it receives in onDeactivated.
     */
    static HceConnectionEvent connectionClosed(int status) {
        return new HceConnectionEvent(HceConnectionEventType.CONNECTION_CLOSED, status, HceConnectionInfoType.INFO_NO_INFO);
    }

    static HceConnectionEvent connectionInfo(HceConnectionInfoType info) {
        return new HceConnectionEvent(HceConnectionEventType.CONNECTION_INFO, -1, info);
    }

    private HceConnectionEvent(HceConnectionEventType eventType, int status, HceConnectionInfoType info) {
        this.eventType = eventType;
        this.status = status;
        this.info = info;
    }

    public HceConnectionEventType getEventType() {
        return eventType;
    }

    public int getStatus() {
        return status;
    }

    public HceConnectionInfoType getInfo() {
        return info;
    }
}
