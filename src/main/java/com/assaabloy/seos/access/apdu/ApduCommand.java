/*
 * Holds a command APDU's header, data and optional Le, parses raw or hex bytes, and serialises
 * back. The constructor truncates the int header values to bytes. It copies the data, so later
 * changes to the caller's array do not reach it, and null data becomes empty. copyWithoutData
 * rewrites the class bits that the session's chaining and secure messaging use.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A short command APDU: CLA INS P1 P2 [Lc data] [Le]. The class byte carries the command chaining
 * bit (10) and the secure messaging bits (0C).
 */
public class ApduCommand {
    private static final int CHAINING_BIT = 0x10;
    /**
     * Both bits must be set for usesSecureMessaging to report true; 0x08 alone does not count.
     */
    private static final int SECURE_MESSAGING_BITS = 0x0C;
    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte P1_SELECT_BY_AID = 0x04;

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    /**
     * Not final because setData replaces it, again with a copy.
     */
    private byte[] data;
    /**
     * Boxed so that null means no Le byte, while 0x00 is a real Le.
     */
    private final Byte le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Byte le) {
        this.cla = (byte) cla;
        this.ins = (byte) ins;
        this.p1 = (byte) p1;
        this.p2 = (byte) p2;
        this.data = data == null ? new byte[0] : ArrayUtils.copy(data);
        this.le = le;
    }

    /**
     * Reads the four short APDU cases: header only, header and Le, header and data, header, data
     * and Le.
     */
    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("A command APDU holds at least its 4 header bytes");
        }
        if (apdu.length == 4) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, null);
        }
        if (apdu.length == 5) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, apdu[4]);
        }
        // Masked so that Lc values 0x80 to 0xFF read as 128 to 255. Example: 00 A4 04 00 02 AA BB
        // 00 has 8 bytes and Lc 2; 8 equals 6 + 2, so the data is AA BB and Le is 00.
        int lc = apdu[4] & 0xFF;
        // A five-byte APDU has already returned, so its fifth byte is always Le, never Lc.
        if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
            throw new IllegalArgumentException("Command APDU length does not match Lc: " + HexUtils.toHex(apdu));
        }
        Byte le = apdu.length == 6 + lc ? apdu[5 + lc] : null;
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, 5, 5 + lc), le);
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : ArrayUtils.copy(data);
    }

    public Byte getLe() {
        return le;
    }

    /**
     * The same header and Le with no data; the class byte says whether the copy uses secure
     * messaging and whether more of the command follows.
     */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        // Clears both flags first, so the copy's bits come only from the arguments. Example: CLA
        // 1C with (false, false) gives 00, and with (true, false) gives 0C.
        int newCla = cla & ~(CHAINING_BIT | SECURE_MESSAGING_BITS);
        newCla |= (secureMessaging ? SECURE_MESSAGING_BITS : 0) | (chained ? CHAINING_BIT : 0);
        return new ApduCommand(newCla, ins, p1, p2, null, le);
    }

    public boolean isChained() {
        return (cla & CHAINING_BIT) != 0;
    }

    public boolean usesSecureMessaging() {
        return (cla & SECURE_MESSAGING_BITS) == SECURE_MESSAGING_BITS;
    }

    public boolean isSelectAid() {
        // Only the instruction and P1 are compared; the class byte is ignored.
        return ins == INS_SELECT && p1 == P1_SELECT_BY_AID;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        // Empty data writes neither Lc nor data, so it serialises like a command that never had
        // data.
        if (data.length > 0) {
            // Lc is one byte and write keeps only the low 8 bits, so data must be at most 255
            // bytes.
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le != null) {
            out.write(le);
        }
        return out.toByteArray();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
