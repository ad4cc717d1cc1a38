package app.belnoren;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class KeystoreCipher extends AbstractKeyStore implements KeyStoreApi {

    private static final Logger logger = LoggerFactory.getLogger(KeystoreCipher.class);

    private static final int KEY_SIZE = 128;

    private final SharedPreferences prefs;

    public KeystoreCipher(SharedPreferences prefs) {
        super();
        this.prefs = prefs;
    }

    @Override
    public EncryptedBlob encrypt(byte[] data, final String alias) {
        try {
            String realAlias = KeyKind.of(alias, KeyKind.DEFAULT).name();
            Key key = getKey(realAlias);
            return encryptBytes(data, key, realAlias);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
    }

    @Override
    public byte[] decrypt(EncryptedBlob dataBlob) {
        try {
            Key key = getKey(dataBlob.keyAlias());
            return decryptBytes(dataBlob.getCiphertext(), key, dataBlob.getNonce());
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    @Override
    public void clearAll() {
        try {
            for (KeyKind keyKind : KeyKind.values()) {
                deleteKey(keyKind.name());
            }
            prefs.edit().remove(StringDecoder.decodeChars("", '7', '\u0003')).commit();
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    @Override
    public String prepareAlias(String name) {
        try {
            String realAlias = KeyKind.of(name, KeyKind.DEFAULT).storage().name();
            deleteKey(realAlias);
            getKey(realAlias);
            return realAlias;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    @Override
    public boolean supportsHardwareKeys() {
        return false;
    }

    public Key getKey(String keyAlias) throws UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        KeyStore ks = loadKeyStore();

        Key key = ks.getKey(keyAlias, null);
        if (key == null || !ks.containsAlias(keyAlias)) {
            key = generateKey(keyAlias);
        }
        return key;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Key generateKey(String alias) throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {

        KeyGenerator kg = KeyGenerator.getInstance(
                StringDecoder.decodeChars("", '\u00cd', '\u0005'),
                StringDecoder.decodeChars("", '\u00c3', '\0'));

        kg.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(StringDecoder.decodeWithKeys("", '\u00d6', '\u00b8', '\u0003'))
                .setEncryptionPaddings(StringDecoder.decodeChars("", '\u00fd', '\u0003'))
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(KEY_SIZE)
                .build());

        return kg.generateKey();
    }

    public boolean hasKey(String alias) {
        try {
            KeyStore ks = loadKeyStore();
            return ks.containsAlias(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public void deleteKey(String alias) {
        try {
            if (hasKey(alias)) {
                KeyStore ks = loadKeyStore();
                ks.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            logger.warn(StringDecoder.decodeChars("", '\u0005', '\u0005'), e);
        }
    }

    public Cipher newCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(StringDecoder.decodeChars("", '\u00af', '\u0001'));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private EncryptedBlob encryptBytes(byte[] data, Key key, String alias) {
        try {
            final Cipher jCipher = newCipher();
            jCipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] encData = runCipher(jCipher, data);
            return new EncryptedBlob(encData, jCipher.getIV(), alias);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            String m;
            if (key == null) {
                m = StringDecoder.decodeChars("", '\u00d6', '\u0001') + alias;
            } else {
                m = StringDecoder.decodeWithKeys("", '\u00e8', 'v', '\u0002') + alias
                        + StringDecoder.decodeWithKeys("", '\u0019', '\u00b1', '\u0001')
                        + key.getAlgorithm() + StringDecoder.decodeChars("", '|', '\u0004') + key.getFormat()
                        + StringDecoder.decodeWithKeys("", '\u00b7', '\u00b4', '\u0003')
                        + ((key.getEncoded() != null)
                        ? key.getEncoded().length : StringDecoder.decodeChars("", '\u0012', '\0'));
            }
            throw new RuntimeException(m, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private byte[] decryptBytes(byte[] data, Key key, byte[] iv) {

        try {
            final Cipher cipher = newCipher();
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return runCipher(cipher, data);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                InvalidAlgorithmParameterException | IOException e) {

            if (e instanceof InvalidKeyException) {
                MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
                if (mobileKeys instanceof TrackerProvider) {
                    TrackerProvider provider = (TrackerProvider) mobileKeys;
                    Tracker tracker = provider.get();
                    tracker.trackEvent(new CorruptKeyException());
                }

            }


            throw new RuntimeException(e);
        }
    }

    private static final byte[] runCipher(final Cipher jCipher, byte[] data)
            throws IOException {
        byte[] buffer = new byte[1024];
        InputStream in = new ByteArrayInputStream(data);

        CipherOutputStream cipherOutputStream = null;
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            cipherOutputStream = new CipherOutputStream(outStream, jCipher);

            int length;
            while ((length = in.read(buffer)) > 0) {
                cipherOutputStream.write(buffer, 0, length);
            }
            in.close();
            outStream.close();
            cipherOutputStream.close();
            cipherOutputStream = null;

            return outStream.toByteArray();
        } finally {
            if (cipherOutputStream != null) {
                cipherOutputStream.close();
            }
        }
    }

    /**
     * Loads and initializes the key store holding the keys.
     *
     * @throws ApiException if the keystore cannot be loaded.
     */
    private static KeyStore loadKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(StringDecoder.decodeWithKeys("", '\u00ad', 'H', '\0'));
            keyStore.load(null);

            return keyStore;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }
}
