/*
 * Maps a one-byte hash id to a digest; SHA_256, with id 06, is the only constant. hash runs
 * SHA-256 over its parts, in order, as one message.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public enum HashAlgorithm {
    SHA_256((byte) 0x06);

    private final byte algorithmId;

    HashAlgorithm(byte algorithmId) {
        this.algorithmId = algorithmId;
    }

    public static HashAlgorithm fromId(byte id) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.algorithmId == id) {
                return algorithm;
            }
        }
        throw new IllegalArgumentException("Unknown hash algorithm id " + HexUtils.toHex(id));
    }

    public byte algorithmId() {
        return algorithmId;
    }

    /**
     * The parts are fed in order, so hash(a, b) equals the SHA-256 of a followed by b, and an
     * empty part adds nothing. A null part throws NullPointerException at part.length.
     */
    public byte[] hash(byte[]... parts) {
        // Creates a new digest on each call, so calls share no state.
        Digest digest = new SHA256Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
