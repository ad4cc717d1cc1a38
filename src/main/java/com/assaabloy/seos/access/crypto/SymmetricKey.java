package com.assaabloy.seos.access.crypto;

/**
 * A block cipher key. Encryption is CBC; with padding, the data is padded ISO 9797-1 method 2 (80
 * then zeros) to the block size, and decryption strips it again.
 */
public interface SymmetricKey {
    EncryptionAlgorithm algorithm();

    byte[] getEncoded();

    /**
     * The whole CMAC over the data.
     */
    byte[] cmac(byte[] data);

    byte[] encrypt(byte[] data, byte[] iv, boolean pad);

    byte[] decrypt(byte[] data, byte[] iv, boolean pad);

    void destroy();
}
