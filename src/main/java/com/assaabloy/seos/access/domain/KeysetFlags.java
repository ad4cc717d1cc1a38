package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.internal.util.BitOperation;

/**
 * The flags that open a keyset's data. The first octet says on which interfaces the keyset may
 * be used and whether it holds authentication or privacy keys.
 */
public abstract class KeysetFlags {
    private static final int CONTACT_BIT = 0;
    private static final int CONTACTLESS_BIT = 1;
    private static final int AUTHENTICATION_KEY_BIT = 2;

    protected final byte[] flags;

    KeysetFlags(byte[] flags) {
        this.flags = ArrayUtils.copy(flags);
    }

    byte[] encode() {
        return ArrayUtils.copy(flags);
    }

    static KeyType getKeyType(byte[] data) {
        return BitOperation.isBitSet(data[0], AUTHENTICATION_KEY_BIT) ? KeyType.AUTHENTICATION_KEY : KeyType.PRIVACY_KEY;
    }

    /**
     * Keysets may be used on both interfaces unless told otherwise.
     */
    public abstract static class Builder<B extends Builder<B>> {
        private boolean contact = true;
        private boolean contactless = true;

        @SuppressWarnings("unchecked")
        public B withContact(boolean contact) {
            this.contact = contact;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B withContactless(boolean contactless) {
            this.contactless = contactless;
            return (B) this;
        }

        protected int commonFlags(KeyType keyType) {
            int flags = BitOperation.setBit(0, CONTACT_BIT, contact);
            flags = BitOperation.setBit(flags, CONTACTLESS_BIT, contactless);
            return BitOperation.setBit(flags, AUTHENTICATION_KEY_BIT, keyType == KeyType.AUTHENTICATION_KEY);
        }

        public abstract KeysetFlags build();
    }
}
