package app.belnoren;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Device Id class.
 */
public final class DeviceId {
    private static final byte END_MARK = (byte) 0xFF;
    private static final int ID_LENGTH = 8;
    private byte[] idBytes;

    public DeviceId(byte[] idBytes) {
        this.idBytes = ArrayUtils.copy(idBytes);
    }

    /**
     * Return a new DeviceId object if the provided ASN.1 DER encoded array holds an 8 byte octet string.
     *
     * @param id ASN.1 DER encoded array that maybe or maybe not a Device ID.
     * @return DeviceId object if successful, otherwise null.
     */
    public static DeviceId fromDer(byte[] id) {
        if (id == null) {
            return null;
        }

        byte[] idBytes = extractOctets(id);

        // extractOctets never returns null; with no octet string found it returns an empty array,
        // which fails this check.
        if (idBytes.length == ID_LENGTH) {
            return new DeviceId(idBytes);
        }

        return null;
    }

    /**
     * Extract the octets of the last DEROctetString in the provided ASN.1 DER encoded array.
     *
     * @param derOctets ASN.1 DER encoded array
     * @return The extracted bytes of the last DEROctetString, or an empty array if there is none.
     */
    private static byte[] extractOctets(byte[] derOctets) {
        // Only top-level items are read, so octet strings nested inside a sequence are not found.
        // A later octet string replaces an earlier one. On a parse error, whatever was found
        // before the error is returned.
        ASN1InputStream input = null;
        byte[] idBytes = new byte[0];
        try {
            input = new ASN1InputStream(derOctets);
            ASN1Primitive item;

            while ((item = input.readObject()) != null) {
                if (item instanceof DEROctetString) {
                    DEROctetString derOctetString = (DEROctetString) item;
                    idBytes = derOctetString.getOctets();
                }
            }
        } catch (IOException e) {
            return idBytes;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return idBytes;
    }

    public String toHexString() {
        return HexUtils.toHex(idBytes);
    }

    public boolean endsWithMark() {
        // Throws on an empty array. fromDer guarantees eight bytes, but the constructor accepts
        // any length.
        return idBytes[idBytes.length - 1] == END_MARK;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
