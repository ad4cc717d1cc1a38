/*
 * Stands in for a privacy keyset when a selection is sent without privacy: it gives a key
 * reference from its key number and fails on any request for keys.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Selection without privacy: the card answers in clear, so there are no keys.
 */
public class DisabledPrivacyKeyset extends PrivacyKeyset {
    private final KeyNumber keyNumber;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }

    @Override
    public byte keyReference() {
        // The reference is taken with keyReference(false); GenesisPrivacyKeyset asks for its
        // reference with true.
        return keyNumber.keyReference(false);
    }

    @Override
    public SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        // Throws rather than returning null, so a caller asking for keys fails at once with the
        // key number in the message.
        throw new SeosException("Privacy is disabled for key " + keyNumber);
    }
}
