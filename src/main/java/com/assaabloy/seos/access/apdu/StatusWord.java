package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * ISO 7816 status words. The two ranges 61xx and 6Cxx are one constant each, so their SW2 is not
 * kept here (ApduResult keeps the raw bytes).
 */
public enum StatusWord {
    NO_ERROR(0x9000),
    BYTES_REMAINING(0x6100),
    CORRECT_LENGTH(0x6C00),
    WRONG_LENGTH(0x6700),
    APPLET_SELECT_FAILED(0x6999),
    SECURITY_STATUS_NOT_SATISFIED(0x6982),
    FILE_INVALID(0x6983),
    DATA_INVALID(0x6984),
    CONDITIONS_NOT_SATISFIED(0x6985),
    COMMAND_NOT_ALLOWED(0x6986),
    SECURE_MESSAGING_INCORRECT(0x6988),
    WRONG_DATA(0x6A80),
    FUNC_NOT_SUPPORTED(0x6A81),
    FILE_NOT_FOUND(0x6A82),
    RECORD_NOT_FOUND(0x6A83),
    FILE_FULL(0x6A84),
    INCORRECT_P1P2(0x6A86),
    WRONG_P1P2(0x6B00),
    INS_NOT_SUPPORTED(0x6D00),
    CLA_NOT_SUPPORTED(0x6E00),
    UNKNOWN(0x6F00);

    private final int value;

    StatusWord(int value) {
        this.value = value;
    }

    /**
     * 61xx and 6Cxx match their range; any other unlisted value is UNKNOWN.
     */
    public static StatusWord fromBytes(byte sw1, byte sw2) {
        if (sw1 == 0x61) {
            return BYTES_REMAINING;
        } else if (sw1 == 0x6C) {
            return CORRECT_LENGTH;
        }
        int sw = ((sw1 & 0xFF) << 8) | (sw2 & 0xFF);
        for (StatusWord statusWord : values()) {
            if (statusWord.value == sw) {
                return statusWord;
            }
        }
        return UNKNOWN;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }
}
