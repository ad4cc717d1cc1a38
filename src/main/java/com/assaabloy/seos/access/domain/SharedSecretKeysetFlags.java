package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.BitOperation;

public class SharedSecretKeysetFlags extends KeysetFlags {
    private static final int TWO_OCTET_FLAGS_BIT = 4;
    private static final int SECRET_KEY_FLAG = 5;

    SharedSecretKeysetFlags(byte[] flags) {
        super(flags);
    }

    public static SharedSecretKeysetFlags build() {
        return new Builder().build();
    }

    private static class Builder extends KeysetFlags.Builder<Builder> {
        @Override
        public SharedSecretKeysetFlags build() {
            // Contact and contactless are always off for this keyset, whatever the builder held
            // before.
            withContact(false);
            withContactless(false);
            int oct1 = commonFlags(KeyType.AUTHENTICATION_KEY);
            oct1 = BitOperation.setBit(oct1, TWO_OCTET_FLAGS_BIT, true); // Set the flag that says that the flags are encoded in two octets

            int oct2 = BitOperation.setBit(0, SECRET_KEY_FLAG, true); // Set the flag that says that this keyset contains a secret key

            // The result is always two octets. Each cast keeps only the low eight bits of its int.
            return new SharedSecretKeysetFlags(new byte[]{(byte) oct1, (byte) oct2});
        }
    }

}
