/*
 * Shared key agreement for the authentication commands: it derives session keys from the
 * terminal's static and ephemeral keys and the card's ephemeral key, and builds the TLV fragments
 * that subclasses put in their requests. While building a command, subclasses call
 * ephemeralPublicKey and encryptCertificate; once the card answers, they call one of the two
 * parseResponse entry points. Derivation runs in two rounds. Round one yields keys that decrypt
 * and verify the card certificate, plus a CMAC that is folded into round two, which yields the
 * session keys returned with a terminal MAC.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.InvalidSignatureException;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.domain.AkeCertificate;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

abstract class AkeCommandBase<T>
        implements Command<T> {


    final static int IDENTITY_LENGTH = 8;
    final static byte[] ALGORITHM_CONSTANT = HexUtils.toBytes("0909");
    /**
     * Label bytes choose which keys deriveKeys produces, and each label is then the lookup key in
     * the returned map: K0 for certificate encryption, K1 and K2 for round one, and ENC, MAC and
     * the optional KEK pair for the session.
     */
    final static byte K0_LABEL = 0x00;
    private final static byte K1_LABEL = 0x01;
    private final static byte K2_LABEL = 0x02;
    private final static byte ENC_LABEL = 0x04;
    private final static byte MAC_LABEL = 0x06;
    private final static byte KEK_ENC_LABEL = 0x05;
    private final static byte KEK_MAC_LABEL = 0x07;
    final static byte CERTIFICATE_TAG = (byte) 0xa0;
    final static byte ENCRYPTED_CERT_TAG = (byte)0x80;
    private final static byte PUBLIC_KEY_TAG = (byte) 0x81;
    private final static byte PUBLIC_KEY_ENCODING = 0x04;
    /**
     * Fixed length of the key TLV content, made of one encoding byte plus X and Y; it matches only
     * when X and Y are 32 bytes each (1 + 32 + 32 = 65).
     */
    private final static int PUBLIC_KEY_ENCODED_LENGTH = 65;
    private final boolean useDynamicKek;
    private final AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset;

    AkeCommandBase(AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset, boolean useDynamicKek) {
        // Rejects a null keyset at construction, so every later call can dereference it.
        DataValidator.notNull(asymmetricAuthenticationKeyset, "akeGenesisKeyset");
        this.asymmetricAuthenticationKeyset = asymmetricAuthenticationKeyset;
        this.useDynamicKek = useDynamicKek;
    }

    public boolean supportsSecureMessaging() {
        return false;
    }

    /**
     * Used when the card ephemeral key came from an earlier exchange, so only the encrypted
     * certificate is read from this response. Any failure, including a bad certificate signature,
     * is rethrown as SeosException.
     */
    SessionEstablishmentResult parseResponseWithPrivacy(byte[] cardEphemeralKey, AuthenticationTemplate authenticationTemplate) {
        byte[] encryptedCertificate = authenticationTemplate.getContent(AuthenticationTemplate.ENCRYPTED_CERTIFICATE);
        try {
            return parseResponse(cardEphemeralKey, encryptedCertificate);
        } catch (Exception e) {
            throw new SeosException(e);
        }
    }

    /**
     * Used when a single response carries both the card ephemeral key, under the challenge tag,
     * and the encrypted certificate.
     */
    SessionEstablishmentResult parseResponseNoPrivacy(AuthenticationTemplate authenticationTemplate) {
        byte[] cardEphemeralKey = authenticationTemplate.getContent(AuthenticationTemplate.CHALLENGE_TAG);
        byte[] encryptedCertificate = authenticationTemplate.getContent(AuthenticationTemplate.ENCRYPTED_CERTIFICATE);
        try {
            return parseResponse(cardEphemeralKey, encryptedCertificate);
        } catch (Exception e) {
            throw new SeosException(e);
        }
    }

    SessionEstablishmentResult parseResponse(byte[] cardEphemeralKey, byte[] encryptedCertificate) throws InvalidSignatureException {
        // Each terminal identity is the first 8 bytes of an X coordinate, zero padded by copyOf if
        // shorter. The card identity skips the key's leading byte and takes bytes 1 to 8, so a
        // card key shorter than 9 bytes is zero padded and an empty one throws.
        byte[] terminalEphemeral = Arrays.copyOf(asymmetricAuthenticationKeyset.terminalEphemeralKey().getX(), 8);
        byte[] terminalEphemeralStatic = Arrays.copyOf(asymmetricAuthenticationKeyset.terminalStaticKey().getX(), 8);
        byte[] cardEphemeral = Arrays.copyOfRange(cardEphemeralKey, 1, 9);

        // Round 1
        FluentOutputStream akeDerivationConstant1 = new FluentOutputStream()
                .write(ALGORITHM_CONSTANT) // Opt. algorithm constant
                .write(terminalEphemeralStatic) // Terminal Static ID
                .write(cardEphemeral); // Card ID

        Map<Byte, SymmetricKey> sessionKey1 = asymmetricAuthenticationKeyset.terminalStaticKey().deriveKeys(
                cardEphemeralKey,
                akeDerivationConstant1.toByteArray(),
                K1_LABEL,
                K2_LABEL);

        // Round-one K2 is used only for this CMAC over a single zero byte, which ties round one
        // into the round-two derivation constant.
        byte[] cMac = sessionKey1.get(K2_LABEL).cmac(new byte[1]);
        // K1 decrypts the card certificate with a zero-filled 16-byte IV, and parsing checks it
        // against the card root public key, which can throw InvalidSignatureException.
        AkeCertificate akeCertificate = decryptCertificate(sessionKey1.get(K1_LABEL), encryptedCertificate);
        // Round-one keys are destroyed only after both the CMAC and the decryption, since neither
        // is needed again.
        for(SymmetricKey k: sessionKey1.values()) {
            k.destroy();
        }

        // Round 2
        FluentOutputStream akeDerivationConstant2  = new FluentOutputStream()
                .write(ALGORITHM_CONSTANT) // Opt. algorithm constant
                .write(terminalEphemeralStatic) // Terminal Static ID
                .write(cardEphemeral) // Card Eph. ID
                .write(terminalEphemeral) // Terminal Eph. ID
                .write(cMac); // CMac
        // Without a dynamic KEK only ENC and MAC are requested, so the two KEK lookups below find
        // no entry and Map.get yields null for them.
        byte[] labels = (useDynamicKek ?
                new byte[]{ENC_LABEL, MAC_LABEL, KEK_ENC_LABEL, KEK_MAC_LABEL}  :
                new byte[]{ENC_LABEL, MAC_LABEL});
        // Round two combines the terminal ephemeral key with the public point of the card
        // certificate verified just above.
        Map<Byte, SymmetricKey> sessionKeys = asymmetricAuthenticationKeyset.terminalEphemeralKey().deriveKeys(
                akeCertificate.publicPoint(),
                akeDerivationConstant2.toByteArray(),
                labels);

        // Terminal mac
        FluentOutputStream sdo80 = new FluentOutputStream()
                .write(ALGORITHM_CONSTANT) // Opt. algorithm constant
                .write(terminalEphemeralStatic) // Terminal Static ID
                .write(cardEphemeral)
                .write(terminalEphemeral)
                .write(SeosConstants.getSeosRootOid());
        // The terminal MAC is a CMAC with the session MAC key over the identities and the Seos
        // root OID, and it is returned alongside the keys.
        byte[] terminalMac = sessionKeys.get(MAC_LABEL).cmac(sdo80.toByteArray());

        return new SessionEstablishmentResult(
                EncryptionAlgorithm.AES_128,
                new KeyDerivationResult(
                        sessionKeys.get(ENC_LABEL),
                        sessionKeys.get(MAC_LABEL),
                        sessionKeys.get(KEK_ENC_LABEL),
                        sessionKeys.get(KEK_MAC_LABEL)),
                terminalMac
        );
    }

    AsymmetricAuthenticationKeyset authenticationKeyset() {
        return asymmetricAuthenticationKeyset;
    }

    private AkeCertificate decryptCertificate(SymmetricKey k1, byte[] encryptedCertificate)
            throws InvalidSignatureException {
        return AkeCertificate.parse(
                k1.decrypt(encryptedCertificate, new byte[16], true),
                asymmetricAuthenticationKeyset.cardRootPublicKey());
    }

    /**
     * Mirrors decryptCertificate, using the same zero-filled 16-byte IV and the same boolean flag.
     */
    byte[] encryptCertificate(SymmetricKey k0, byte[] certificate) {
        return k0.encrypt(certificate, new byte[16], true);
    }

    /**
     * Returns the stream rather than bytes so callers can read its size for the enclosing template
     * length.
     */
    FluentOutputStream ephemeralPublicKey() {
        return new FluentOutputStream()
                .write(PUBLIC_KEY_TAG)
                .writeLength(PUBLIC_KEY_ENCODED_LENGTH)
                .write(PUBLIC_KEY_ENCODING)
                .write(asymmetricAuthenticationKeyset.terminalEphemeralKey().getX())
                .write(asymmetricAuthenticationKeyset.terminalEphemeralKey().getY());
    }
}
