package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * The keys under which the card encrypts and MACs its answer to a selection.
 */
public abstract class PrivacyKeyset {
    public abstract byte keyReference();

    public abstract SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm);
}
