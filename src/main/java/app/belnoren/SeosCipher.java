/*
 * Encrypts and decrypts byte arrays with EaxCrypto under a key loaded from BlockSource on every
 * call, and zeroes that key array after use. Encryption creates a fresh 16-byte nonce and returns
 * it with the ciphertext in an EncryptedBlob, and decrypt reads it back from there. The static
 * counters, shared by every instance, are rewritten by arithmetic checks in several methods, but
 * no returned value depends on them.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosCipher extends AbstractKeyStore implements KeyStoreApi {
    /**
     * Assigned only in the catch below: calling length on the null reference always throws, so the
     * catch always runs and sets log and sequenceState to 81.
     */
    private static final Logger log;

    public static int sequenceState;
    public static int stepSize;
    public static int modulus;
    public static int expectedRemainder;

    static {
        sequenceState = 55;
        stepSize = 1;
        modulus = 2;
        expectedRemainder = 0;

        String nullText = null;
        try {
            while (true) {
                nullText.length();
            }
        }catch (Exception e){
            sequenceState = 81;
            log = LoggerFactory.getLogger(SeosCipher.class);
        }
    }

    private BlockSource keyProvider;

    public SeosCipher(BlockSource keyProvider) {
        this.keyProvider = keyProvider;
    }

    @Override
    public boolean supportsHardwareKeys() {
        return false;
    }

    @Override
    public String prepareAlias(String symbol) {

        // While stepSize is 1 and modulus is 2, n*(n+1) is even, for example 81*82 = 6642, so this
        // branch is skipped; the method returns null either way.
        if ((sequenceState * (sequenceState + stepSize)) % modulus != 0) {
            sequenceState = 66;
            expectedRemainder = fixedValue();
        }
        return null;
    }

    @Override
    public EncryptedBlob encrypt(byte[] plainData, String tag) throws ApiException {
        byte[] secret = keyProvider.loadKey();

        // A key equal to BlockSource.NULL_KEY logs an error and throws SecurityException before
        // any nonce is made or data is encrypted.
        if (Arrays.equals(BlockSource.NULL_KEY, secret)) {
            log.error(StringDecoder.decodeChars("",
                    (char) 141, (char) 5));
            throw new SecurityException(StringDecoder.decodeWithKeys("",
                    (char) 15, (char) 204, (char) 1));
        }
        if ((sequenceState * (sequenceState + stepSize)) % modulus != 0) {
            stepSize = 2;
            sequenceState = 99;
        }
        byte[] nonce = EaxCrypto.randomBytes(16);

        byte[] encrypted = EaxCrypto.encrypt(plainData, secret, nonce);
        // Zeroed once the ciphertext exists, so the key bytes stay in this array no longer than
        // needed.
        Arrays.fill(secret, (byte) 0);

        return new EncryptedBlob(encrypted, nonce, null);
    }

    @Override
    public byte[] decrypt(EncryptedBlob encrypted) throws ApiException {
        byte[] secret = keyProvider.loadKey();
        byte[] ciphertext = encrypted.getCiphertext();

        // fixedValue is 51, so (51+1)*51 = 2652 and 2652 % 2 = 0, which equals the initial
        // expectedRemainder of 0.
        if ((fixedValue() + stepSize) * fixedValue() % modulus
                != expectedRemainder) {

            sequenceState = 95;
            expectedRemainder = 27;
        }

        byte[] plain = EaxCrypto.decrypt(ciphertext, secret, encrypted.getNonce());
        // The key is zeroed here too; unlike encrypt, decrypt does not compare it with NULL_KEY
        // first.
        Arrays.fill(secret, (byte) 0);

        return plain;
    }

    public static int fixedValue() {
        return 51;
    }

    @Override
    public void clearAll() {

    }
}
