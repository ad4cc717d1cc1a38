package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Secure messaging with the session keys.
 * <ul>
 * <li>A command carries 85 (a random IV, then its data encrypted CBC with padding), 97 (Le) and
 * 8E (CMAC over the counter block, the 4 header bytes and the other tags, first 8 bytes).</li>
 * <li>An answer carries an optional 85 of the same form, an optional 99 (its status word) and 8E
 * (CMAC over the counter block and the other tags).</li>
 * <li>The counter block of the n-th command and of its answer is the initial counter plus n, so
 * the commands of an offline script and their answers can be checked apart.</li>
 * </ul>
 */
class SecureMessaging implements SessionCrypto {
    private static final BigInteger COUNTER_MODULUS = BigInteger.ONE.shiftLeft(128);
    private static final int HEADER_LENGTH = 4;

    private final SessionEstablishmentResult keys;
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final BigInteger initialCounter;
    private final int blockSize;
    private int commandCount;
    private int responseCount;
    private SymmetricKeyPair staticKekKeys;

    SecureMessaging(SessionEstablishmentResult keys) {
        this.keys = keys;
        SymmetricKeyPair sessionKeys = keys.keys().sessionKeys();
        this.encryptionKey = sessionKeys.encryptionKey();
        this.macKey = sessionKeys.macKey();
        this.initialCounter = new BigInteger(1, keys.initialCounter());
        this.blockSize = keys.encryptionAlgorithm().blockSize();
    }

    @Override
    public void resetSessionState() {
        commandCount = 0;
        responseCount = 0;
    }

    @Override
    public void staticKekKeys(SymmetricKeyPair symmetricKeyPair) {
        this.staticKekKeys = symmetricKeyPair;
    }

    @Override
    public SessionEstablishmentResult keys() {
        return keys;
    }

    @Override
    public SecureData createSecureData(ApduCommand apdu, byte[] cryptogram, Byte expectedLength) {
        byte[] counter = counterBlock(++commandCount);
        List<SecureDataTag> tags = new ArrayList<>();
        if (cryptogram != null && cryptogram.length > 0) {
            tags.add(SecureDataTag.createTag(SecureData.Tags.CRYPTOGRAM, encrypt(cryptogram)));
        }
        if (expectedLength != null) {
            tags.add(SecureDataTag.createTag(SecureData.Tags.LENGTH_EXPECTED, new byte[]{expectedLength}));
        }
        byte[] macInput = Arrays.concatenate(counter, Arrays.copyOf(apdu.toBytes(), HEADER_LENGTH),
                new SecureData(tags).toByteArray());
        tags.add(SecureDataTag.createTag(SecureData.Tags.MAC, CryptoUtils.trimMacToSeosSize(macKey.cmac(macInput))));
        return new SecureData(tags);
    }

    /**
     * The dynamic KEK of the session, or else the static one.
     */
    @Override
    public void protectWithKek(KekProtected cmd) {
        SymmetricKeyPair kek = keys.keys().kekKeys() != null ? keys.keys().kekKeys() : staticKekKeys;
        if (kek != null) {
            cmd.protect(kek);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (data.length < 2 * blockSize) {
            throw new SeosException("Cryptogram of " + data.length + " bytes is too short");
        }
        return encryptionKey.decrypt(Arrays.copyOfRange(data, blockSize, data.length), Arrays.copyOf(data, blockSize), true);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] iv = new byte[blockSize];
        new SecureRandom().nextBytes(iv);
        return Arrays.concatenate(iv, encryptionKey.encrypt(data, iv, true));
    }

    @Override
    public void verifyResponse(SecureData secureData, StatusWord statusWord) {
        byte[] counter = counterBlock(++responseCount);
        SecureDataTag mac = secureData.getDataTag(SecureData.Tags.MAC);
        if (mac == null) {
            throw new SeosException("Secure messaging response without MAC");
        }
        SecureDataTag status = secureData.getDataTag(SecureData.Tags.STATUS_WORD);
        if (status != null && !Arrays.areEqual(status.getData(), statusWord.toBytes())) {
            throw new SeosException("Secured status word does not match the response status " + statusWord);
        }
        byte[] expected = macKey.cmac(Arrays.concatenate(counter, secureData.toByteArrayExcludeMac()));
        CryptoUtils.validateMac(CryptoUtils.trimMacToSeosSize(expected), mac.getData());
    }

    private byte[] counterBlock(int count) {
        return BigIntegers.asUnsignedByteArray(blockSize, initialCounter.add(BigInteger.valueOf(count)).mod(COUNTER_MODULUS));
    }
}
