package com.assaabloy.seos.access.crypto;

/**
 * The session keys an authentication gave: encryption and MAC, and the dynamic KEK pair when one
 * was asked for.
 */
public class KeyDerivationResult {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final SymmetricKey kekEncryptionKey;
    private final SymmetricKey kekMacKey;

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this(encryptionKey, macKey, null, null);
    }

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey, SymmetricKey kekEncryptionKey, SymmetricKey kekMacKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.kekEncryptionKey = kekEncryptionKey;
        this.kekMacKey = kekMacKey;
    }

    public SymmetricKeyPair sessionKeys() {
        return new SymmetricKeyPair(encryptionKey, macKey);
    }

    /**
     * null without a dynamic KEK.
     */
    public SymmetricKeyPair kekKeys() {
        return kekEncryptionKey == null || kekMacKey == null ? null : new SymmetricKeyPair(kekEncryptionKey, kekMacKey);
    }
}
