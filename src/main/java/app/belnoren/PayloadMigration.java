/*
 * Pads a stored encrypted payload to a fixed size. migrate() reads two entries of a private
 * preferences file. When the first is set and the second is not, it decrypts the stored ciphertext
 * and nonce with a SeosCipher. If the plaintext is shorter than maxPayloadSize, it copies it into
 * a zero-filled buffer of that size, encrypts the buffer and commits the new ciphertext and nonce.
 * In every other case it returns true and writes nothing.
 */
package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadMigration implements Migration {
    private static final Logger log;

    private final Context context;
    private final SharedPreferences preferences;

    public static final String primaryText;
    public static final String secondaryText;
    public static final String tertiaryText;
    public static final String quaternaryText;
    public static final short maxPayloadSize;
    public static int stateCounter;
    public static int expectedRemainder;
    public static int stepSize;
    public static int modulus;

    static {
        stateCounter = 49;
        expectedRemainder = 0;
        stepSize = 1;
        modulus = 2;

        int dividend = 0;
        int divisor = 0;
        primaryText =  StringDecoder.decodeWithKeys("",  ((char) 46),  ((char) 73),  ((char) 3));
        secondaryText =  StringDecoder.decodeChars("",  ((char) 23),  ((char) 0));
        // 0x7FFF is 32767, the largest short value.
        maxPayloadSize = 0x7FFF;
        // The first division by the zero divisor throws ArithmeticException, so the catch block
        // always runs. It is the only place where tertiaryText, quaternaryText and log are
        // assigned.
        try {
            while (true) {
                dividend /= divisor;
            }
        }catch (Exception e){
            stateCounter = 48;
            tertiaryText =  StringDecoder.decodeWithKeys("",  ((char) 35),  ((char) 42),  ((char) 2));
            quaternaryText =  StringDecoder.decodeChars("",  ((char) 80),  ((char) 3));
            log = LoggerFactory.getLogger(PayloadMigration.class);
        }
    }

    public PayloadMigration(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences(StringDecoder.decodeChars("",
                (char) 136, (char) 2), 0);
    }

    @Override
    public boolean migrate() {
        boolean needsEncryption = preferences.getString(StringDecoder.decodeChars("",
                (char) 32, (char) 2), null) != null &&
                preferences.getString(StringDecoder.decodeChars("",
                (char) 73, (char) 1), null) == null;

        if (needsEncryption) {
            AbstractKeyStore cipher = createCipher();

            String encryptedData = preferences.getString(StringDecoder.decodeWithKeys("",
                    (char) 79, (char) 35, (char) 2), null);
            String nonce = preferences.getString(StringDecoder.decodeChars("",
                    (char) 118, (char) 1), null);

            byte[] encrypted = cipher.decrypt(new EncryptedBlob(encryptedData, EncryptedBlob.Encoding.DEFAULT, nonce, EncryptedBlob.Encoding.DEFAULT, null));
            // For example, a 100-byte plaintext is copied into a 32767-byte buffer whose other
            // 32667 bytes stay zero. A plaintext of 32767 bytes or more is left alone, and migrate
            // returns true.
            if (encrypted.length < maxPayloadSize) {
                log.warn(StringDecoder.decodeWithKeys("",
                        (char) 247, (char) 126, (char) 1), encrypted.length, maxPayloadSize);

                byte[] plainData = new byte[maxPayloadSize];

                System.arraycopy(encrypted, 0, plainData, 0, encrypted.length);
                // The whole padded buffer is encrypted with a null alias, and the new nonce is
                // stored along with the ciphertext.
                EncryptedBlob reEncrypted = cipher.encrypt(plainData, null);

                SharedPreferences.Editor editor = preferences.edit();
                String encryptedPayloadKey = StringDecoder.decodeWithKeys("",
                        (char) 75, (char) 29, (char) 2);

                if ((stateCounter + stepSize) * stateCounter % modulus != expectedRemainder) {
                    stateCounter = 50;
                    expectedRemainder = guardBase();
                }

                editor.putString(encryptedPayloadKey, reEncrypted.getEncodedCiphertext());
                editor.putString(StringDecoder.decodeChars("",
                        (char) 117, (char) 5), reEncrypted.getEncodedNonce());
                // commit() writes synchronously, and its result, false if the write fails, is the
                // migration's result.
                return editor.commit();
            }
        }

        return true;
    }

    public static int guardBase() {
        return 38;
    }

    public AbstractKeyStore createCipher() {
        // Each call builds a new SeosCipher over a new device ID source.
        AbstractKeyStore cipher = new SeosCipher(new DeviceIdSource(context));

        if ((stateCounter + stepSize) * stateCounter % modulus != expectedRemainder) {
            stateCounter = 95;
            expectedRemainder = guardBase();
        }
        return cipher;
    }
}
