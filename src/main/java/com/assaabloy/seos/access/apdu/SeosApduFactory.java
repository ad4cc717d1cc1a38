/*
 * Static factory: each method chooses the class byte, instruction, P1, P2, data and Le for one
 * Seos command and returns a new ApduCommand. Each command carries either Le 00, which asks for a
 * response of any length, or no Le. The private helper TLV-encodes the OID list for the two ADF
 * selections.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * The command APDUs of the Seos protocol. Select by AID, GET/PUT DATA, GET RESPONSE and GENERAL
 * AUTHENTICATE use the ISO instructions; selecting a file by OID and the file system
 * administration use the proprietary class 80.
 */
public final class SeosApduFactory {
    private static final int CLA_ISO = 0x00;
    private static final int CLA_PROPRIETARY = 0x80;
    private static final int INS_SELECT = 0xA4;
    private static final int INS_SELECT_ADF = 0xA5;
    private static final int INS_GENERAL_AUTHENTICATE = 0x87;
    private static final int INS_GET_DATA = 0xCB;
    private static final int INS_PUT_DATA = 0xDB;
    private static final int INS_GET_RESPONSE = 0xC0;
    private static final int INS_APPLICATION_MANAGEMENT = 0xE2;
    private static final int INS_REMOVE_APPLICATION = 0xE4;
    private static final int INS_CLEAR_FILE_SYSTEM = 0xE6;
    private static final int INS_INITIALIZE_FILE_SYSTEM = 0xE8;
    private static final int P1_SELECT_GDF = 0x04;
    private static final int P1_SELECT_ADF = 0x05;
    private static final int P1_EXTENDED_SELECT_ADF = 0x06;
    private static final int P1_SYMMETRIC = 0x00;
    private static final int P1_AKE = 0x01;
    private static final int P1_ECC = 0x02;
    private static final int P1_ECC_TERMINAL_MODE = 0x03;
    private static final byte OID_TAG = 0x06;
    /**
     * A boxed Byte, because ApduCommand takes null for a missing Le; 00 asks for up to 256 bytes.
     */
    private static final Byte LE_ANY = 0x00;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        // P1 04 selects by AID, the pair that ApduCommand.isSelectAid checks.
        return new ApduCommand(CLA_ISO, INS_SELECT, 0x04, 0x00, aid, LE_ANY);
    }

    public static ApduCommand selectGlobalAdfCommand() {
        // No Le and P2 00; the variant below puts a key reference in P2 and asks for a response.
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_SELECT_GDF, 0x00, null, null);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyReference) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_SELECT_GDF, keyReference, null, LE_ANY);
    }

    /**
     * The OIDs go as a sequence of OID TLVs, the first one matching wins.
     */
    public static ApduCommand selectAdfCommand(byte keyReference, byte[][] oids) {
        // An empty OID array gives empty data, so ApduCommand writes no Lc.
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_SELECT_ADF, keyReference, oidList(oids), LE_ANY);
    }

    /**
     * Selects an ADF for administration, even a disabled one.
     */
    public static ApduCommand extendedSelectAdfCommand(byte keyReference, byte[][] oids) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_EXTENDED_SELECT_ADF, keyReference, oidList(oids), LE_ANY);
    }

    public static ApduCommand getChallengeCommand(byte keyReference, byte[] data) {
        // Same header as mutual authentication; only the data tells the two steps apart.
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, P1_SYMMETRIC, keyReference, data, LE_ANY);
    }

    public static ApduCommand mutualAuthenticationCommand(byte keyReference, byte[] data) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, P1_SYMMETRIC, keyReference, data, LE_ANY);
    }

    /**
     * P1 picks the mechanism: 00 symmetric, 01 AKE, 02 ECC, 03 ECC in terminal mode. P2 carries
     * the key reference.
     */
    public static ApduCommand akeCommand(byte keyReference) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, P1_AKE, keyReference, null, LE_ANY);
    }

    public static ApduCommand generalAuthenticateEcc(byte keyReference) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, P1_ECC, keyReference, null, LE_ANY);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyReference) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, P1_ECC_TERMINAL_MODE, keyReference, null, LE_ANY);
    }

    /**
     * data is a tag list (5C) or an extended header list (4D).
     */
    public static ApduCommand getDataCommand(byte[] data) {
        // Same 3F FF parameters as PUT DATA.
        return new ApduCommand(CLA_ISO, INS_GET_DATA, 0x3F, 0xFF, data, LE_ANY);
    }

    public static ApduCommand putDataCommand() {
        // Built with neither data nor Le; data can be added afterwards through
        // ApduCommand.setData.
        return new ApduCommand(CLA_ISO, INS_PUT_DATA, 0x3F, 0xFF, null, null);
    }

    public static ApduCommand amrCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_APPLICATION_MANAGEMENT, 0x00, 0x00, null, null);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        // The Oid encodes its own TLV, unlike the ADF selections, whose raw OIDs are wrapped by
        // oidList.
        return new ApduCommand(CLA_PROPRIETARY, INS_REMOVE_APPLICATION, 0x00, 0x00, oid.tlvEncode(), null);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_CLEAR_FILE_SYSTEM, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] parameters) {
        return new ApduCommand(CLA_PROPRIETARY, INS_INITIALIZE_FILE_SYSTEM, 0x00, 0x00, parameters, null);
    }

    /**
     * The status word of a 61xx answer; its length byte is not kept, so any length is asked for.
     */
    public static ApduCommand getResponseCommand(StatusWord statusWord) {
        return new ApduCommand(CLA_ISO, INS_GET_RESPONSE, 0x00, 0x00, null, LE_ANY);
    }

    private static byte[] oidList(byte[][] oids) {
        FluentOutputStream out = new FluentOutputStream();
        for (byte[] oid : oids) {
            // Each OID becomes tag 06, its length as written by writeLength, then the OID bytes,
            // kept in the given order.
            out.write(OID_TAG).writeLength(oid.length).write(oid);
        }
        return out.toByteArray();
    }
}
