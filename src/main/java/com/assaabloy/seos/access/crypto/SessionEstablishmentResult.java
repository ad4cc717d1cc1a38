package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import org.bouncycastle.util.Arrays;

/**
 * The outcome of an authentication: the session keys and the value that starts the secure
 * messaging counter (the terminal's MAC after an AKE, the card's SSC in terminal mode).
 */
public class SessionEstablishmentResult {
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final KeyDerivationResult keys;
    private final byte[] initialCounter;

    public SessionEstablishmentResult(EncryptionAlgorithm encryptionAlgorithm, KeyDerivationResult keys, byte[] initialCounter) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.keys = keys;
        this.initialCounter = Arrays.clone(initialCounter);
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public KeyDerivationResult keys() {
        return keys;
    }

    public byte[] initialCounter() {
        return Arrays.clone(initialCounter);
    }

    public SessionCrypto sessionCrypto() {
        return CryptoFactory.sessionCrypto(this);
    }
}
