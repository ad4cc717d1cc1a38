package app.belnoren;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The source of the key that protects the secure element's stored blocks. Blocks are encrypted
 * with AES in counter mode under that key, so their length stays the same.
 */
public abstract class BlockSource {
    /**
     * A key of zeros: no device key could be made.
     */
    public static final byte[] NULL_KEY = new byte[16];

    /**
     * The 16-byte seed the key is made from.
     */
    public abstract byte[] createBlock();

    /**
     * Forgets the seed, so that the next one is new.
     */
    public abstract void reset();

    /**
     * A fresh copy of the key, for the caller to clear after use.
     */
    public byte[] loadKey() {
        return createBlock();
    }

    public byte[] encryptBlock(byte[] block) {
        return process(block);
    }

    public byte[] decryptBlock(byte[] block) {
        return process(block);
    }

    private byte[] process(byte[] block) {
        byte[] key = loadKey();
        SICBlockCipher cipher = new SICBlockCipher(AESEngine.newInstance());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), new byte[16]));
        byte[] out = new byte[block.length];
        cipher.processBytes(block, 0, block.length, out, 0);
        Arrays.fill(key, (byte) 0);
        return out;
    }
}
