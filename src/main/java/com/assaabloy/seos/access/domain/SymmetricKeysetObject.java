package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.List;

/**
 * A keyset of AES keys. Its data is the flags followed by the keys; with a KEK pair the keys are
 * encrypted under the KEK (zero IV) and followed by the KEK's MAC over them.
 */
public abstract class SymmetricKeysetObject<F extends KeysetFlags> extends KeysetObject<F> {

    protected SymmetricKeysetObject(KeyNumber number, F keyFlags) {
        super(number, keyFlags);
    }

    protected abstract List<SymmetricKey> keys(EncryptionAlgorithm algorithm);

    @Override
    public byte[] seosData() {
        FluentOutputStream keyMaterial = new FluentOutputStream();
        for (SymmetricKey key : keys(EncryptionAlgorithm.AES_128)) {
            keyMaterial.write(key.getEncoded());
        }
        byte[] keys = keyMaterial.toByteArray();
        SymmetricKeyPair kek = kekKeyPair();
        if (kek != null) {
            keys = kek.encryptionKey().encrypt(keys, new byte[kek.encryptionAlgorithm().blockSize()], false);
            keys = new FluentOutputStream().write(keys)
                    .write(CryptoUtils.trimMacToSeosSize(kek.macKey().cmac(keys))).toByteArray();
        }
        return new FluentOutputStream().write(getKeyFlags().encode()).write(keys).toByteArray();
    }
}
