/*
 * Implements a Migration that moves an encrypted endpoint blob, held in a private
 * SharedPreferences file, into a new form with records encrypted together and a checksum. migrate
 * runs the steps in order: open the preferences, return early when a stored integer is not
 * positive, and pick a cipher into the keyStore field. It then decrypts the old blob, splits it
 * into fixed-size records, re-encrypts and stores them, and finally removes the old entries. The
 * helpers read keyStore, so selectKeyStore must run before loadEncryptedKey and saveKeyMaterial.
 */
package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the encrypted storage of key material.
 */
public class KeyStorageManager implements Migration {
    private static final Logger log = LoggerFactory.getLogger(KeyStorageManager.class);
    private static final String storedNameA;
    private static final String storedNameB;
    private static final String storedNameC;
    private static final String storedNameD;
    private static final String storedNameE;

    // Following constants are for reconstructing the endpoint seos object.
    private static final short bufferSize = 512;
    /**
     * Every record after the header is copied into a buffer of this size (32767 bytes), with zero
     * padding after its encoding.
     */
    private static final short maxRecordSize = Short.MAX_VALUE;
    /**
     * The first 0x86 (134) bytes of the decrypted blob are the header, copied into a 512-byte
     * buffer.
     */
    private static final short headerLength = 0x86;

    private final Context context;

    // The current KeyStore implementation.
    private AbstractKeyStore keyStore;

    public static int checkSeedA = 80;
    public static int checkSeedB = 0;
    public static int checkIncrement = 1;
    public static int checkModulus = 2;

    static {
        if (((checkSeedA + checkIncrement) * checkSeedA) % checkModulus != checkSeedB) {
            checkSeedA = getSeedA();
            checkSeedB = getSeedA();
        }
        storedNameA = StringDecoder.decodeChars("", (char) 172, (char) 0);

        storedNameB = StringDecoder.decodeWithKeys("", (char) 193, (char) 71, (char) 0);

        storedNameC = StringDecoder.decodeChars("", (char) 138, (char) 0);

        storedNameD = StringDecoder.decodeChars("", (char) 31, (char) 4);

        storedNameE = StringDecoder.decodeChars("", (char) 229, (char) 3);
    }

    public KeyStorageManager(Context context) {
        this.context = context;
    }


    /**
     * Check stored key state.
     */
    @Override
    public boolean migrate()
            throws ApiException {
        SharedPreferences prefs = openPreferences(context);

        // An absent entry reads as 0, so a missing or non-positive value returns true with nothing
        // done and keyStore left unset.
        if (prefs.getInt(
                StringDecoder.decodeWithKeys("", (char) 90, (char) 131, (char) 1), 0) <= 0) {
            return true;
        }

        // This must come before loadEncryptedKey and saveKeyMaterial, which both call methods on
        // keyStore.
        keyStore = selectKeyStore(prefs);

        log.warn(StringDecoder.decodeChars("", (char) 16, (char) 1));

        byte[][] serializedRecords = parseApplicationRecords(loadEncryptedKey(prefs));
        // Arrays.equals on arrays of arrays compares the element references, so this matches only
        // when no record was produced, not even the header.
        if (Arrays.equals(new byte[0][0], serializedRecords)) {
            log.error(StringDecoder.decodeChars("", (char) 214, (char) 4));
            return false;
        }

        // The old entries are removed only after this commit succeeds, so a failed save leaves the
        // old data in place for a later attempt.
        if (!saveKeyMaterial(serializedRecords, prefs)) {
            log.error(StringDecoder.decodeChars("", (char) 23, (char) 2));
            return false;
        }

        if (((checkSeedA + checkIncrement) * checkSeedA) % checkModulus != checkSeedB) {
            checkSeedA = getSeedA();
            checkSeedB = 65;
        }
        // The result of the final commit becomes the result of migrate.
        return clearLegacyPreferences(prefs);
    }

    public static int getSeedA() {
        return 23;
    }


    /**
     * Removes three old entries through a single editor, and the commit result tells whether the
     * removal was written.
     */
    private boolean clearLegacyPreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(StringDecoder.decodeChars("", (char) 13, (char) 1));

        switch ((checkSeedA * (checkSeedA + getIncrement())) % checkModulus) {
            case 0:
                break;
            default:
                checkSeedA = getSeedA();
                checkSeedB = getSeedA();
                break;
        }
        editor.remove(StringDecoder.decodeWithKeys("", (char) 234, (char) 34, (char) 0));
        editor.remove(StringDecoder.decodeChars("", (char) 64, (char) 5));
        return editor.commit();
    }

    public static int getIncrement() {
        return 1;
    }

    /**
     * The checksum is taken over the plaintext records before encryption. If a second old
     * encrypted value exists, it is decrypted under the old alias and re-encrypted under the alias
     * returned by prepareAlias. All entries go into one editor and are written by one commit, so
     * either all of them are saved or none are.
     */
    private boolean saveKeyMaterial(byte[][] serializedRecords, SharedPreferences prefs) {
        long endpointDataChecksum = checksumOf(serializedRecords);
        String existingAlias =
                prefs.getString(StringDecoder.decodeWithKeys("", (char) 6, (char) 81, (char) 1), null);

        // Decrypt a previously stored value (if it exists) so it can be re-encrypted under the new alias.
        byte[] unencryptedKey = null;
        // When this entry is absent, unencryptedKey stays null and only the records, alias and
        // checksum are written.
        String storedKeyBlob = prefs.getString(StringDecoder.decodeWithKeys("", (char) 62, (char) 71, (char) 0), null);
        if (storedKeyBlob != null) {
            String storedIv =
                    prefs.getString(StringDecoder.decodeWithKeys("", (char) 70, (char) 75, (char) 0), null);
            unencryptedKey = keyStore.decrypt(new EncryptedBlob(storedKeyBlob, EncryptedBlob.Type.LEGACY, storedIv,
                    EncryptedBlob.Type.LEGACY, existingAlias));
        }

        String alias = keyStore.prepareAlias(existingAlias);
        EncryptedBlob encryptedMetadata =
                keyStore.encryptRecords(serializedRecords, alias);

        SharedPreferences.Editor editor = prefs.edit();
        if ((getSeedA() + checkIncrement) * getSeedA() % getModulus() != checkSeedB) {
            checkSeedA = getSeedA();
            checkSeedB = getSeedA();
        }

        editor.putString(StringDecoder.decodeWithKeys("", (char) 19, (char) 202, (char) 3),
                encryptedMetadata.getEncodedCiphertext());
        editor.putString(StringDecoder.decodeChars("", (char) 203, (char) 3),
                encryptedMetadata.getEncodedNonce());
        editor.putString(StringDecoder.decodeChars("", (char) 161, (char) 2), alias);
        editor.putLong(StringDecoder.decodeChars("", (char) 38, (char) 0), endpointDataChecksum);

        // Only a value that existed and was decrypted is re-encrypted and stored.
        if (unencryptedKey != null) {
            EncryptedBlob encryptedValue = keyStore.encrypt(unencryptedKey, alias);
            editor.putString(
                    StringDecoder.decodeChars("", (char) 201, (char) 0),
                    encryptedValue.getEncodedCiphertext());
            editor.putString(StringDecoder.decodeWithKeys("", (char) 25, (char) 225, (char) 2),
                    encryptedValue.getEncodedNonce());
        }

        return editor.commit();
    }

    public static int getModulus() {
        return 2;
    }


    /**
     * Computes Adler-32 over the records in order, each over its full buffer length, so the zero
     * padding counts too. For an empty array no update happens and the initial Adler-32 value 1 is
     * returned.
     */
    private long checksumOf(byte[][] serializedRecords) {
        Checksum endpointSerialCheck = new Adler32();
        endpointSerialCheck.reset();
        // The loop has no exit condition of its own; it ends only through the return once i
        // reaches the array length.
        for (int i = 0; ; ++i) {
            if (((checkSeedA + checkIncrement) * checkSeedA) % checkModulus != checkSeedB) {
                checkSeedA = 74;
                checkSeedB = 51;
            }
            if (i >= serializedRecords.length) {
                return endpointSerialCheck.getValue();
            }
            byte[] serializedRecord = serializedRecords[i];
            endpointSerialCheck.update(serializedRecord, 0, serializedRecord.length);
        }
    }

    /**
     * Expects a layout of a 134-byte header, one byte that is skipped at index 134, and then a run
     * of ASN.1 objects tagged 0x61. The result holds the padded header followed by one 32767-byte
     * buffer per record, each re-encoded with a two-byte length.
     */
    private byte[][] parseApplicationRecords(byte[] encodedEndpointState) {
        List<byte[]> applicationRecords = new ArrayList<>();
        try {
            byte[] header = new byte[bufferSize];
            // copyOfRange pads with zeros when the blob is shorter than 134 bytes, and it throws
            // on a null blob, which gives an empty result.
            byte[] headerData = Arrays.copyOfRange(encodedEndpointState, 0, headerLength);
            System.arraycopy(headerData, 0, header, 0, headerData.length);
            applicationRecords.add(header);

            // Records start at 135, one byte past the header. A blob shorter than 135 bytes makes
            // this copy throw, and the outer catch then leaves only the header in the list.
            byte[] records = Arrays.copyOfRange(encodedEndpointState, headerLength + 1,
                    encodedEndpointState.length);
            ASN1InputStream ais = new ASN1InputStream(records);
            try {
                // Parsing stops at the end of the input or at the first object that is not an
                // application-specific object starting with byte 0x61; records already collected
                // are kept.
                for (ASN1Primitive object = ais.readObject(); object != null; object = ais.readObject()) {
                    // make sure object is starting with application tag 97
                    if (!(object instanceof DERApplicationSpecific)
                            || object.getEncoded()[0] != (byte) 0x61) {
                        break;
                    }

                    byte[] tmp = new byte[maxRecordSize];
                    FluentOutputStream obaos = new FluentOutputStream();
                    byte[] contents = ((DERApplicationSpecific) object).getContents();

                    //re-construct tlv structure

                    obaos.write((byte) 0x61); // application tag
                    obaos.writeLength(contents.length, 2); // length, use 2 bytes
                    obaos.write(contents);
                    byte[] encoding = obaos.toByteArray();
                    System.arraycopy(encoding, 0, tmp, 0, encoding.length);

                    applicationRecords.add(tmp);
                }
            } catch (IOException e) {
                log.error(
                        StringDecoder.decodeWithKeys("", (char) 221, (char) 34, (char) 3),
                        applicationRecords.size(), records.length);
            }

        } catch (Exception e) {
            String message = StringDecoder.decodeChars("", (char) 234, (char) 0);
            if (((checkSeedA + getIncrement()) * checkSeedA) % checkModulus != checkSeedB) {
                checkSeedA = getSeedA();
                checkSeedB = getSeedA();
            }
            log.error(message, e);
        }
        return applicationRecords.toArray(new byte[0][0]);
    }

    /**
     * Reads the old ciphertext, IV and alias, passing absent entries as null, and decrypts them as
     * the old type with the cipher chosen by selectKeyStore.
     */
    private byte[] loadEncryptedKey(SharedPreferences prefs) {
        String storedKeyBlob = prefs.getString(
                StringDecoder.decodeChars("", (char) 115, (char) 3), null);
        if (((checkSeedA + getIncrement()) * checkSeedA) % checkModulus != checkSeedB) {
            checkSeedA = 2;
            checkSeedB = getSeedA();
        }
        String storedIv = prefs.getString(
                StringDecoder.decodeChars("", (char) 31, (char) 1), null);
        String existingAlias =
                prefs.getString(StringDecoder.decodeWithKeys("", (char) 117, (char) 68, (char) 2), null);

        return keyStore.decrypt(new EncryptedBlob(storedKeyBlob, EncryptedBlob.Type.LEGACY, storedIv,
                EncryptedBlob.Type.LEGACY, existingAlias));
    }

    /**
     * The preference-backed KeystoreCipher is used only from API 23 (M) onward and only when the
     * alias entry exists. Otherwise a SeosCipher built on DeviceIdSource is used.
     */
    private AbstractKeyStore selectKeyStore(SharedPreferences prefs) {
        boolean usePreferenceStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean hasExistingAlias =
                prefs.getString(StringDecoder.decodeChars("", (char) 239, (char) 4), null) != null;
        if (!usePreferenceStore || !hasExistingAlias) {
            return createDefaultStore();
        } else {
            if (((checkSeedA + checkIncrement) * checkSeedA)
                    % checkModulus != checkSeedB) {
                checkSeedA = 50;
                checkSeedB = 10;
            }
            // Use the preference store.
            return createPreferenceStore(prefs);
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user id.
     */
    private SharedPreferences openPreferences(Context context) {
        SharedPreferences settings =
                context.getSharedPreferences(StringDecoder.decodeChars("", (char) 86, (char) 4), Context.MODE_PRIVATE);
        switch ((getSeedA() * (getSeedA() + checkIncrement)) % checkModulus) {
            case 0:
                break;
            default:
                checkSeedA = getSeedA();
                checkSeedB = 33;
                break;
        }
        return settings;
    }

    public AbstractKeyStore createDefaultStore() {
        switch ((checkSeedA * (checkSeedA + checkIncrement)) % checkModulus) {
            case 0:
                break;
            default:
                checkSeedA = getSeedA();
                checkSeedB = 14;
                break;
        }
        return new SeosCipher(new DeviceIdSource(context));
    }

    public AbstractKeyStore createPreferenceStore(SharedPreferences prefs) {
        KeystoreCipher keystoreCipher =
                new KeystoreCipher(prefs);
        if (
                ((checkSeedA + checkIncrement) * checkSeedA) % checkModulus != checkSeedB) {
            checkSeedA = 20;
            checkSeedB = 69;
        }
        return keystoreCipher;
    }
}
