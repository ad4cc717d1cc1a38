/*
 * Packs an array of byte arrays into one length-prefixed byte stream and encrypts it under a key
 * alias, then unpacks it again after decryption. The encrypt and decrypt calls come from the
 * concrete store, so the layout here works the same over any of them.
 */
package app.belnoren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The key stores' shared forms: single byte arrays and lists of them (written as a count, then
 * each array's length and bytes) go through encrypt and decrypt.
 */
public abstract class AbstractKeyStore implements KeyStoreApi {

    public EncryptedBlob encryptApdus(byte[][] apdus, String alias) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // For example, {AA} and an empty array pack to 13 bytes: count 2, length 1, AA, then
            // length 0.
            out.writeInt(apdus.length);
            for (byte[] apdu : apdus) {
                out.writeInt(apdu.length);
                out.write(apdu);
            }
        } catch (IOException e) {
            // A ByteArrayOutputStream does no real I/O, so the checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return encrypt(bytes.toByteArray(), alias);
    }

    public EncryptedBlob encryptRecords(byte[][] records, String alias) {
        // Records share the APDU layout, so decryptApdus reads them back as well.
        return encryptApdus(records, alias);
    }

    public byte[][] decryptApdus(EncryptedBlob blob) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(decrypt(blob)))) {
            byte[][] apdus = new byte[in.readInt()][];
            for (int i = 0; i < apdus.length; i++) {
                apdus[i] = new byte[in.readInt()];
                // A blob shorter than its stated lengths makes readFully throw EOFException, which
                // is reported below as damaged state.
                in.readFully(apdus[i]);
            }
            return apdus;
        } catch (IOException e) {
            throw new IllegalStateException("Stored state is damaged", e);
        }
    }
}
