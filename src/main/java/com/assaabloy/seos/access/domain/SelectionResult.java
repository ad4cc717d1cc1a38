/*
 * Holds what a selection with privacy answered: the applet's encryption and hash algorithms, the
 * OID of the selected ADF and its diversifier.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * What a selection with privacy answered: the applet's algorithms and the selected file.
 */
public class SelectionResult {
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;
    private final Oid selectedAdf;
    private final Diversifier diversifier;

    public SelectionResult(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, Oid selectedAdf, Diversifier diversifier) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
        this.selectedAdf = selectedAdf;
        this.diversifier = diversifier;
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public HashAlgorithm hashAlgorithm() {
        return hashAlgorithm;
    }

    public Oid selectedAdf() {
        return selectedAdf;
    }

    public Diversifier diversifier() {
        return diversifier;
    }

    public AlgorithmInfo algorithmInfo() {
        // A new object is built on each call. It carries only the two algorithms and leaves out
        // the ADF and the diversifier.
        return new AlgorithmInfo(encryptionAlgorithm, hashAlgorithm);
    }

    @Override
    public String toString() {
        return "SelectionResult{" + encryptionAlgorithm + ", " + hashAlgorithm + ", " + selectedAdf + ", " + diversifier + '}';
    }
}
