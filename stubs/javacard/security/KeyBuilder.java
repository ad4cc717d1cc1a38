/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.security;

import java.util.Arrays;

public final class KeyBuilder {
    public static final byte TYPE_AES = 15;

    private KeyBuilder() {
    }

    /**
     * An AES key of keyLength bits; no other key type is built here.
     */
    public static Key buildKey(byte keyType, short keyLength, boolean keyEncryption) {
        if (keyType != TYPE_AES) {
            throw new CryptoException((short) 3);
        }
        return new AesKeyImpl(keyLength / 8);
    }

    private static final class AesKeyImpl implements AESKey {
        private final byte[] key;
        private boolean initialized;

        private AesKeyImpl(int length) {
            key = new byte[length];
        }

        @Override
        public void setKey(byte[] keyData, short kOff) {
            System.arraycopy(keyData, kOff, key, 0, key.length);
            initialized = true;
        }

        @Override
        public byte getKey(byte[] keyData, short kOff) {
            System.arraycopy(key, 0, keyData, kOff, key.length);
            return (byte) key.length;
        }

        @Override
        public boolean isInitialized() {
            return initialized;
        }

        @Override
        public void clearKey() {
            Arrays.fill(key, (byte) 0);
            initialized = false;
        }
    }
}
