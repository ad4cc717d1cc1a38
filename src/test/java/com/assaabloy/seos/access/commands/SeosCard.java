/*
 * Acts as the card side of the session that SeosAccessTest opens. send dispatches on the INS byte
 * and logs every command as hex in received. Mutual authentication stores the SessionCrypto that
 * each secured GET DATA then uses together with a running exchange counter, so the calls must come
 * in that order. Three tamper flags each corrupt one byte of one answer while leaving its layout
 * intact.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.ApduConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationResult;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.BigIntegers;

/**
 * A Seos card for the tests, answering with the library's own crypto run in reverse: select with
 * Genesis privacy, mutual authentication with KEYS, and a secured GET DATA that answers OBJECT.
 */
class SeosCard implements ApduConnection {
    /**
     * A fixed AES-128 key pair used on both sides of mutual authentication: the host gets it
     * through KEYSET, and the card passes it to AuthenticationUtil.
     */
    static final SymmetricKeyPair KEYS = new SymmetricKeyPair(
            new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("000102030405060708090A0B0C0D0E0F")),
            new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("101112131415161718191A1B1C1D1E1F")));
    /**
     * Key reference 0x01, returning the same KEYS for any selection result.
     */
    static final SymmetricAuthenticationKeyset KEYSET = new SymmetricAuthenticationKeyset() {
        @Override
        public byte keyReference() {
            return 0x01;
        }

        @Override
        public SymmetricKeyPair authenticationKeys(SelectionResult selectionResult) {
            return KEYS;
        }
    };
    /**
     * A ten-byte OID written into the select answer; the test compares it with the selected ADF.
     */
    static final byte[] OID = HexUtils.toBytes("2B0601040183C5100102");
    /**
     * TLV with tag 5F20, length 3 and value 414243; securedObject encrypts it whole.
     */
    static final byte[] OBJECT = HexUtils.toBytes("5F20 03 414243");
    /**
     * The card's random and key half are constant, so each run derives the same session keys from
     * the same host input.
     */
    private static final byte[] RANDOM_ICC = HexUtils.toBytes("0102030405060708");
    private static final byte[] KEY_ICC = HexUtils.toBytes("F0E0D0C0B0A090807060504030201000");

    /**
     * Commands in arrival order; the test reads the last entry to check the GET DATA header.
     */
    final List<String> received = new ArrayList<>();
    boolean tamperSelectMac;
    boolean tamperAuthentication;
    boolean tamperResponseMac;
    private SessionCrypto cardCrypto;
    /**
     * The number of secured GET DATA commands so far; it is added to the initial counter to give
     * each exchange's MAC counter.
     */
    private int exchanges;

    @Override
    public boolean requiresSelectAid() {
        return true;
    }

    @Override
    public ApduResult send(ApduCommand command) {
        received.add(command.toHexString());
        byte[] apdu = command.toBytes();
        // apdu[1] is the INS byte.
        switch (apdu[1]) {
            case (byte) 0xA4:
                return answer(new byte[0]);
            case (byte) 0xA5:
                return answer(selectAnswer());
            case (byte) 0x87:
                // INS 87 comes twice: the first request has no response tag and is answered with
                // RANDOM_ICC as the challenge; the second carries the host's response and is
                // answered by mutualAuthentication.
                AuthenticationTemplate template = AuthenticationTemplate.parse(command.getData());
                if (template.containsTag(AuthenticationTemplate.RESPONSE_TAG)) {
                    return answer(mutualAuthentication(command.getData()));
                }
                return answer(new AuthenticationTemplate(AuthenticationTemplate.CHALLENGE_TAG, RANDOM_ICC).toByteArray());
            case (byte) 0xCB:
                // This needs an earlier mutual authentication, because securedObject dereferences
                // cardCrypto, which stays null until then.
                return answer(securedObject(command.getData()));
            default:
                // 6D00 is the ISO 7816 status for an unsupported instruction.
                return new ApduResult(HexUtils.toBytes("6D00"));
        }
    }

    private byte[] selectAnswer() {
        SymmetricKeyPair privacy = new GenesisPrivacyKeyset().privacyKeys(EncryptionAlgorithm.AES_128);
        // Plain selection data: 06, length 10, the OID, then the diversifier CF 04 11223344, 18
        // bytes in all, zero-padded to 32 below.
        byte[] plain = new FluentOutputStream().write((byte) 0x06).writeLength(OID.length).write(OID)
                .write(HexUtils.toBytes("CF 04 11223344")).toByteArray();
        byte[] iv = new byte[16];
        // The padded 32 bytes are encrypted with the privacy encryption key, and the IV is sent in
        // the answer ahead of the cryptogram.
        byte[] cryptogram = privacy.encryptionKey().encrypt(Arrays.copyOf(plain, 32), iv, false);
        // Length 48 is the 16-byte IV plus a 32-byte cryptogram; the MAC below covers this whole
        // body, CD 02 09 06 included.
        byte[] body = new FluentOutputStream().write(HexUtils.toBytes("CD 02 09 06"))
                .write((byte) 0x85).writeLength(48).write(iv).write(cryptogram).toByteArray();
        byte[] mac = CryptoUtils.trimMacToSeosSize(privacy.macKey().cmac(body));
        // XOR with 1 flips the lowest bit only when tamperSelectMac is set, so the answer's length
        // and layout stay the same.
        mac[0] ^= tamperSelectMac ? 1 : 0;
        return new FluentOutputStream().write(body).write((byte) 0x8E).writeLength(8).write(mac).toByteArray();
    }

    private byte[] mutualAuthentication(byte[] request) {
        // validateAuthResponse returns the decrypted host data: its first 8 bytes are the host's
        // random and bytes 16 to 31 its key half.
        byte[] decrypted = AuthenticationUtil.validateAuthResponse(request, KEYS);
        byte[] randomIfd = Arrays.copyOf(decrypted, 8);
        byte[] keyIfd = Arrays.copyOfRange(decrypted, 16, 32);
        // Built from the same randoms and key halves the host uses, so the card's session crypto
        // can check the host's secured commands.
        cardCrypto = CryptoFactory.sessionCrypto(EncryptionAlgorithm.AES_128, com.assaabloy.seos.access.crypto.HashAlgorithm.SHA_256,
                new AuthenticationResult(randomIfd, RANDOM_ICC, keyIfd, KEY_ICC));
        byte[] reply = AuthenticationUtil.constructMutualAuthData(KEYS, RANDOM_ICC, randomIfd, KEY_ICC).toByteArray();
        // The corrupted last byte breaks the reply that the host checks, so establishSession fails
        // in the authentication phase.
        reply[reply.length - 1] ^= tamperAuthentication ? 1 : 0;
        return reply;
    }

    /**
     * Checks the command's MAC, then answers OBJECT encrypted, with the status word and a MAC.
     */
    private byte[] securedObject(byte[] request) {
        // Incremented before use, so the first GET DATA uses the initial counter plus 1 for both
        // the command MAC and the answer MAC.
        exchanges++;
        byte[] counter = counter(exchanges);
        SecureData command = SecureData.parseFromBytes(request);
        byte[] header = HexUtils.toBytes("0CCB3FFF");
        byte[] macInput = new FluentOutputStream().write(counter).write(header).write(
                Arrays.copyOf(request, request.length - 10)).toByteArray();
        CryptoUtils.validateMac(CryptoUtils.trimMacToSeosSize(cardCrypto.keys().keys().sessionKeys().macKey().cmac(macInput)),
                command.getDataTag(SecureData.Tags.MAC).getData());
        // Tag 85 wraps the cryptogram, and 99 02 9000 places the status word inside the body that
        // the MAC covers.
        byte[] cryptogram = cardCrypto.encrypt(OBJECT);
        byte[] body = new FluentOutputStream().write((byte) 0x85).writeLength(cryptogram.length).write(cryptogram)
                .write(HexUtils.toBytes("99 02 9000")).toByteArray();
        byte[] mac = CryptoUtils.trimMacToSeosSize(cardCrypto.keys().keys().sessionKeys().macKey()
                .cmac(new FluentOutputStream().write(counter).write(body).toByteArray()));
        // Only the MAC's first byte changes, so the host's check fails while the cryptogram stays
        // intact.
        mac[0] ^= tamperResponseMac ? 1 : 0;
        return new FluentOutputStream().write(body).write((byte) 0x8E).writeLength(8).write(mac).toByteArray();
    }

    private byte[] counter(int count) {
        // The initial counter is read as an unsigned number, count is added, and the sum is
        // written back as 16 unsigned bytes; for example, an initial value ending in 0F with count
        // 1 gives one ending in 10.
        BigInteger initial = new BigInteger(1, cardCrypto.keys().initialCounter());
        return BigIntegers.asUnsignedByteArray(16, initial.add(BigInteger.valueOf(count)));
    }

    private static ApduResult answer(byte[] data) {
        // Appends status word 9000 to every answer built here, including the empty one for SELECT.
        return new ApduResult(new FluentOutputStream().write(data).write(HexUtils.toBytes("9000")).toByteArray());
    }
}
