package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * A keyset stored under its key number's tag. A KEK pair, once given, protects the keys when the
 * keyset is written.
 */
public abstract class KeysetObject<F extends KeysetFlags> extends WritableSeosObjectBase {
    private final F keyFlags;
    private SymmetricKeyPair kekKeyPair;

    protected KeysetObject(KeyNumber number, F keyFlags) {
        super(number.seosTag(), new byte[0], false, AmrObjectPriority.KEYSET_PRIORITY);
        DataValidator.notNull(keyFlags, "keyFlags");
        this.keyFlags = keyFlags;
    }

    public F getKeyFlags() {
        return keyFlags;
    }

    public void protectWithKek(SymmetricKeyPair kekKeyPair) {
        this.kekKeyPair = kekKeyPair;
    }

    SymmetricKeyPair kekKeyPair() {
        return kekKeyPair;
    }
}
