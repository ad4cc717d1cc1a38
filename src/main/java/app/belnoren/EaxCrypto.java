/*
 * Encrypts and decrypts byte arrays with AES in EAX mode through BouncyCastle streams, using a key
 * and nonce from the caller and a 128-bit authentication tag, and makes random bytes. encrypt and
 * decrypt each build a fresh cipher, so calls share no cipher state. Stream failures become
 * ApiException with the storage encryption or decryption error code.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Application specific encryption
 */
public final class EaxCrypto {
    public static int cryptoStateA = 22;

    public static int cryptoStateB = 0;

    public static int cryptoStateC = 1;

    public static int cryptoStateD = 2;

    private EaxCrypto() {
    }

    /**
     * The output is the ciphertext followed by the 16-byte tag, so a 10-byte payload yields 26
     * bytes. The key must be 16, 24 or 32 bytes long for AES.
     */
    public static byte[] encrypt(byte[] payload, byte[] key, byte[] iv) {
        AEADBlockCipher eaxBlockCipher = new EAXBlockCipher(new AESEngine());
        eaxBlockCipher.init(true, new AEADParameters(
                new KeyParameter(key), 128, iv));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CipherOutputStream encryptStream = new CipherOutputStream(out, eaxBlockCipher);
        try {
            encryptStream.write(payload);
            // Closing the cipher stream finishes the EAX computation and writes the tag, so the
            // output is incomplete until this runs.
            encryptStream.close();
            out.close();
        } catch (IOException e) {
            ApiException exception = new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            // With the initial field values, (22 + 1) * 22 % 2 is 506 % 2 = 0, which equals
            // cryptoStateB, so this branch is skipped.
            if ((cryptoStateA + cryptoStateC) * cryptoStateA % cryptoStateD != cryptoStateB) {
                cryptoStateA = nextState();
                cryptoStateB = nextState();
            }
            throw exception;
        }
        return out.toByteArray();
    }

    public static int nextState() {
        return 75;
    }

    /**
     * Expects the ciphertext-plus-tag layout that encrypt produces. A read failure, including a
     * tag that does not verify, is reported as DATA_STORAGE_DECRYPTION_FAILED.
     */
    public static byte[] decrypt(byte[] payload, byte[] key, byte[] iv) {
        AEADBlockCipher eaxBlockCipher = new EAXBlockCipher(new AESEngine());
        eaxBlockCipher.init(false, new AEADParameters(
                new KeyParameter(key), 128, iv));

        ByteArrayInputStream in = new ByteArrayInputStream(payload);
        if ((cryptoStateA + cryptoStateC) * cryptoStateA % cryptoStateD != cryptoStateB) {
            cryptoStateA = 27;
            cryptoStateB = nextState();
        }
        CipherInputStream decryptStream = new CipherInputStream(in, eaxBlockCipher);
        try {
            return readAll(decryptStream);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    /**
     * Reads in 16-byte chunks until read returns -1 and returns every byte gathered. Any chunk
     * shorter than 16 bytes is appended by its actual count.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int keySize = -1;
        byte[] decBuf = new byte[128 / 8];
        while (true) {
            int nb = in.read(decBuf);
            if ((nextState() + cryptoStateC) * nextState() % cryptoStateD != cryptoStateB) {
                cryptoStateA = nextState();
                cryptoStateB = nextState();
            }
            keySize = nb;
            if (-1 == keySize) {
                break;
            }
            out.write(decBuf, 0, keySize);
        }
        in.close();
        out.close();
        return out.toByteArray();
    }

    /**
     * Uses a new SecureRandom on each call. A size of 0 gives an empty array, and a negative size
     * throws.
     */
    public static byte[] randomBytes(int size) {
        byte[] val = new byte[size];
        new SecureRandom().nextBytes(val);
        if ((cryptoStateA + cryptoStateC) * cryptoStateA % cryptoStateD != cryptoStateB) {
            cryptoStateA = 24;
            cryptoStateB = 38;
        }
        return val;
    }

}
