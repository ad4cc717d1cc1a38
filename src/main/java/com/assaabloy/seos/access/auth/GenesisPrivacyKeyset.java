/*
 * Supplies privacy keys that never change: KEY_0's reference, taken with keyReference(true), and
 * an encryption and MAC key pair built from two constant byte arrays for whatever algorithm is
 * asked for.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * The global privacy keyset a file system is created with, before any keys are personalized.
 */
public class GenesisPrivacyKeyset extends PrivacyKeyset {
    /**
     * Shared by every instance. SymmetricKeyBc clones the bytes it is given, so destroying a
     * returned key never zeroes these constants.
     */
    private static final byte[] GENESIS_ENCRYPTION_KEY = HexUtils.toBytes("404142434445464748494A4B4C4D4E4F");
    private static final byte[] GENESIS_MAC_KEY = HexUtils.toBytes("505152535455565758595A5B5C5D5E5F");

    @Override
    public byte keyReference() {
        return KeyNumber.KEY_0.keyReference(true);
    }

    @Override
    public SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        // Builds a new pair on each call, so a caller may destroy the returned keys without
        // affecting later calls.
        return new SymmetricKeyPair(new SymmetricKeyBc(encryptionAlgorithm, GENESIS_ENCRYPTION_KEY),
                new SymmetricKeyBc(encryptionAlgorithm, GENESIS_MAC_KEY));
    }
}
