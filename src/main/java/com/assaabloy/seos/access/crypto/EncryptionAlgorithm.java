/*
 * Maps a one-byte algorithm id to a cipher and its block size. AES_128, with id 09 and 16-byte
 * blocks, is the only constant, and fromId throws IllegalArgumentException for any other id.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

public enum EncryptionAlgorithm {
    AES_128((byte) 0x09, 16);

    private final byte algorithmId;
    private final int blockSize;

    EncryptionAlgorithm(byte algorithmId, int blockSize) {
        this.algorithmId = algorithmId;
        this.blockSize = blockSize;
    }

    public static EncryptionAlgorithm fromId(byte id) {
        for (EncryptionAlgorithm algorithm : values()) {
            if (algorithm.algorithmId == id) {
                return algorithm;
            }
        }
        // The message shows the rejected id in hex.
        throw new IllegalArgumentException("Unknown encryption algorithm id " + HexUtils.toHex(id));
    }

    public byte algorithmId() {
        return algorithmId;
    }

    public int blockSize() {
        return blockSize;
    }
}
