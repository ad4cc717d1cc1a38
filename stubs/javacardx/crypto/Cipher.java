/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacardx.crypto;

import java.security.GeneralSecurityException;

import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.Key;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode without padding (algorithm 13) on javax.crypto, with a zero IV.
 */
public final class Cipher {
    public static final byte ALG_AES_BLOCK_128_CBC_NOPAD = 13;
    public static final byte MODE_DECRYPT = 1;
    public static final byte MODE_ENCRYPT = 2;

    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher) {
        this.cipher = cipher;
    }

    public static Cipher getInstance(byte algorithm, boolean externalAccess) {
        if (algorithm != ALG_AES_BLOCK_128_CBC_NOPAD) {
            throw new CryptoException((short) 3);
        }
        try {
            return new Cipher(javax.crypto.Cipher.getInstance("AES/CBC/NoPadding"));
        } catch (GeneralSecurityException e) {
            throw new CryptoException((short) 3);
        }
    }

    public void init(Key key, byte mode) {
        byte[] keyBytes = new byte[16];
        ((AESKey) key).getKey(keyBytes, (short) 0);
        try {
            cipher.init(mode == MODE_ENCRYPT ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        } catch (GeneralSecurityException e) {
            throw new CryptoException((short) 1);
        }
    }

    public short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        try {
            return (short) cipher.update(inBuff, inOffset, inLength, outBuff, outOffset);
        } catch (GeneralSecurityException e) {
            throw new CryptoException((short) 5);
        }
    }

    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        try {
            return (short) cipher.doFinal(inBuff, inOffset, inLength, outBuff, outOffset);
        } catch (GeneralSecurityException e) {
            throw new CryptoException((short) 5);
        }
    }
}
