/*
 * A keyset rebuilt from its stored flags and key list, for when the concrete class that wrote it
 * is not known.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyset read back from its stored form, whatever class wrote it.
 */
public final class GenericKeysetObject extends SymmetricKeysetObject<KeysetFlags> {
    private final List<SymmetricKey> keys;

    public GenericKeysetObject(KeyNumber number, KeysetFlags keyFlags, List<SymmetricKey> keys) {
        super(number, keyFlags);
        // The list is copied, so later changes to the caller's list do not reach this keyset.
        this.keys = new ArrayList<>(keys);
    }

    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm algorithm) {
        // The algorithm is ignored. Each call returns a new list holding the stored keys.
        return new ArrayList<>(keys);
    }
}
