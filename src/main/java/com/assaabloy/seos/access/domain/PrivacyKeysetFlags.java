package com.assaabloy.seos.access.domain;

import java.util.Arrays;

/**
 * Privacy keyset flags: one octet and the zero byte that follows it.
 */
public final class PrivacyKeysetFlags extends KeysetFlags {
    private static final int FLAGS_LENGTH = 2;

    PrivacyKeysetFlags(byte[] flags) {
        super(flags);
    }

    static PrivacyKeysetFlags fromKeysetData(byte[] keysetData) {
        if (getKeyType(keysetData) != KeyType.PRIVACY_KEY) {
            throw new IllegalStateException("Invalid key type, key flags are not from a privacy key");
        }
        return new PrivacyKeysetFlags(Arrays.copyOf(keysetData, FLAGS_LENGTH));
    }
}
