/*
 * Represents a symmetric authentication keyset that holds an encryption key, a MAC key and an
 * optional static KEK key pair. keys returns them in the order the parent class uses for its
 * encoding. The six-argument constructor runs the four-argument one first, then requires the
 * static KEK flag before it stores the KEK pair.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.ArrayList;
import java.util.List;

public final class AuthenticationKeysetObject
        extends SymmetricKeysetObject<AuthenticationKeysetFlags> {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    /**
     * This field is not final because the KEK constructor assigns it after delegating to the
     * four-argument constructor. It stays null when the keyset has no static KEK.
     */
    private SymmetricKeyPair kekKeyPair;

    public AuthenticationKeysetObject(KeyNumber number,
                                      AuthenticationKeysetFlags keyFlags,
                                      SymmetricKey encryptionKey,
                                      SymmetricKey macKey) {
        super(number, keyFlags);

        DataValidator.notNull(encryptionKey, "encryptionKey");
        this.encryptionKey = encryptionKey;

        DataValidator.notNull(macKey, "macKey");
        this.macKey = macKey;

        this.kekKeyPair = null;
    }

    public AuthenticationKeysetObject(KeyNumber number,
                                      AuthenticationKeysetFlags keyFlags,
                                      SymmetricKey encryptionKey,
                                      SymmetricKey macKey,
                                      SymmetricKey kekEncryptionKey,
                                      SymmetricKey kekMacKey) {
        this(number, keyFlags, encryptionKey, macKey);
        // A keyset that contains a KEK must carry flags with the static KEK bit set, which is read
        // from the second flag octet. Without that bit the constructor throws
        // IllegalArgumentException.
        if (!keyFlags.isStaticKekRequired()) {
            throw new IllegalArgumentException(
                    "Static KEK flag must be set on keyset containing static KEK");
        }
        this.kekKeyPair = new SymmetricKeyPair(kekEncryptionKey, kekMacKey);
    }

    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm algorithm) {
        // When a KEK pair is present, its encryption and MAC keys come first, followed by the
        // keyset's own encryption and MAC keys. That gives four keys in that case and two
        // otherwise.
        List<SymmetricKey> list = new ArrayList<>();
        if (kekKeyPair != null) {
            list.add(kekKeyPair.encryptionKey());
            list.add(kekKeyPair.macKey());
        }
        list.add(encryptionKey);
        list.add(macKey);
        return list;
    }
}
