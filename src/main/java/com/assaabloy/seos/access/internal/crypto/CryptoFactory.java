/*
 * Derives the session keys and the initial message counter from a mutual authentication and wraps
 * them in SecureMessaging as a SessionCrypto. The first sessionCrypto builds a
 * SessionEstablishmentResult and hands it to the second, which can also be called directly when
 * the keys are already known.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

/**
 * Builds the secure messaging of a session.
 */
public final class CryptoFactory {
    /**
     * These are appended to the seed as big-endian 4-byte blocks, 00 00 00 01 for the encryption
     * key and 00 00 00 02 for the MAC key, so the two hashes and keys differ.
     */
    private static final int ENCRYPTION_KEY_COUNTER = 1;
    private static final int MAC_KEY_COUNTER = 2;

    private CryptoFactory() {
    }

    /**
     * After a mutual authentication: the seed is K.IFD xor K.ICC, each session key the first bytes
     * of Hash(seed || counter), and the message counter starts at RND.ICC || RND.IFD.
     */
    public static SessionCrypto sessionCrypto(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm,
                                              AuthenticationResult authenticationResult) {
        byte[] seed = authenticationResult.keyIfd();
        byte[] keyIcc = authenticationResult.keyIcc();
        // Only the shorter of the two key lengths is combined, and any extra bytes of keyIfd stay
        // unchanged in the seed.
        for (int i = 0; i < seed.length && i < keyIcc.length; i++) {
            seed[i] ^= keyIcc[i];
        }
        // Each key is cut to the block size, for example 16 bytes for AES. If the hash were
        // shorter, copyOf would pad the key with zeros.
        int keyLength = encryptionAlgorithm.blockSize();
        byte[] encryptionKey = Arrays.copyOf(hashAlgorithm.hash(seed, Pack.intToBigEndian(ENCRYPTION_KEY_COUNTER)), keyLength);
        byte[] macKey = Arrays.copyOf(hashAlgorithm.hash(seed, Pack.intToBigEndian(MAC_KEY_COUNTER)), keyLength);
        return sessionCrypto(new SessionEstablishmentResult(encryptionAlgorithm,
                new KeyDerivationResult(new SymmetricKeyBc(encryptionAlgorithm, encryptionKey), new SymmetricKeyBc(encryptionAlgorithm, macKey)),
                Arrays.concatenate(authenticationResult.randomIcc(), authenticationResult.randomIfd())));
    }

    public static SessionCrypto sessionCrypto(SessionEstablishmentResult keys) {
        return new SecureMessaging(keys);
    }
}
