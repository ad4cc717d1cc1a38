/*
 * Pairs the encryption and hash algorithms that a Seos applet named when it answered its
 * selection. Only code in this package can build one, and its only output is its text form.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * The algorithms a Seos applet answered its selection with.
 */
public final class AlgorithmInfo {
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    AlgorithmInfo(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    @Override
    public String toString() {
        return "AlgorithmInfo{" + encryptionAlgorithm + ", " + hashAlgorithm + '}';
    }
}
