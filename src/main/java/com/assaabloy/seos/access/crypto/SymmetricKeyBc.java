/*
 * Implements the key interface with BouncyCastle AES: CMAC over the data, and CBC encryption and
 * decryption block by block, with optional ISO 7816-4 padding. Key bytes are cloned in and out,
 * and destroy zeroes the copy held here.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.util.SeosException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * An AES key on BouncyCastle.
 */
public class SymmetricKeyBc implements SymmetricKey {
    private final EncryptionAlgorithm algorithm;
    /**
     * Private copy of the key bytes; getEncoded hands out clones, so only destroy changes it.
     */
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = Arrays.clone(key);
    }

    @Override
    public EncryptionAlgorithm algorithm() {
        return algorithm;
    }

    @Override
    public byte[] getEncoded() {
        return Arrays.clone(key);
    }

    @Override
    public byte[] cmac(byte[] data) {
        // A new engine and MAC are created on each call. The full MAC size is returned, which is
        // 16 bytes for AES.
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] result = new byte[mac.getMacSize()];
        mac.doFinal(result, 0);
        return result;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean pad) {
        byte[] input = data;
        if (pad) {
            int blockSize = algorithm.blockSize();
            // Padding always adds at least one byte. For example, 16 bytes of data grow to 32 and
            // 5 bytes grow to 16, and the copy is zero beyond data.length.
            input = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
            // Writes 80 at data.length, followed by zeros up to the block end.
            new ISO7816d4Padding().addPadding(input, data.length);
        }
        // Without padding, data must already be a whole number of blocks, or process throws.
        return process(true, input, iv);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean pad) {
        byte[] output = process(false, data, iv);
        if (!pad) {
            return output;
        }
        try {
            // The data is decrypted first, then padCount finds the 80 marker from the end. For
            // example, 5 bytes padded to 16 give a count of 11, and 5 bytes are returned. If no
            // marker is found, a SeosException is thrown.
            return Arrays.copyOf(output, output.length - new ISO7816d4Padding().padCount(output));
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new SeosException("Invalid padding", e);
        }
    }

    @Override
    public void destroy() {
        // Overwrites the held key bytes in place, and later calls on this object use the
        // overwritten bytes.
        Arrays.fill(key, (byte) 0);
    }

    private byte[] process(boolean encrypt, byte[] data, byte[] iv) {
        int blockSize = algorithm.blockSize();
        // This check holds for both directions and for padded input, which padding has already
        // made a whole number of blocks.
        if (data.length % blockSize != 0) {
            throw new SeosException("Data of " + data.length + " bytes is not a whole number of blocks");
        }
        // CBC chains each block into the next, so the loop must process blocks in order, starting
        // from the given IV.
        BlockCipher cipher = CBCBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += blockSize) {
            cipher.processBlock(data, offset, out, offset);
        }
        return out;
    }
}
