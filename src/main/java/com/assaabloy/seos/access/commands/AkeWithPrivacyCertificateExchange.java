/*
 * Second step of the privacy variant, in which the terminal certificate is encrypted before it is
 * sent, so it does not go out in clear here. A key labelled K0 is derived from the terminal
 * ephemeral private key and the card ephemeral public key held by this command. The encoded
 * certificate is encrypted with that key and sent in an authentication template. The card's reply
 * goes to the base class's privacy path together with the same stored card key.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;
import java.util.Map;

class AkeWithPrivacyCertificateExchange
        extends AkeCommandBase<SessionCrypto> {
    /**
     * Card ephemeral public key. Its first byte is skipped and the next 8 form the card identity,
     * and the whole array feeds both the K0 and the session derivations.
     */
    private byte[] cardEphemeralPublicKey;

    AkeWithPrivacyCertificateExchange(AsymmetricAuthenticationKeyset keyset, boolean useDynamicKek, byte[] cardEphemeralPublicKey) {
        super(keyset, useDynamicKek);
        DataValidator.notNull(keyset, "akeGenesisKeyset");
        // An empty key is rejected here, before copyOfRange ever runs on it.
        DataValidator.notEmpty(cardEphemeralPublicKey, "cardEphemeral");

        this.cardEphemeralPublicKey = cardEphemeralPublicKey;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand command = SeosApduFactory.generalAuthenticateEcc(authenticationKeyset().keyReference());
        byte[] encodedCertificate = authenticationKeyset().terminalCertificate().encoded();
        // Both identities here come from ephemeral keys, unlike round one in the base class, which
        // uses the terminal static key's X.
        byte[] terminalEphemeral = Arrays.copyOf(authenticationKeyset().terminalEphemeralKey().getX(), 8);
        byte[] cardEphemeral = Arrays.copyOfRange(cardEphemeralPublicKey, 1, 9);

        // Encrypt certificate
        FluentOutputStream akeDerivationConstant  = new FluentOutputStream()
                .write(ALGORITHM_CONSTANT) // Opt. algorithm constant
                .write(terminalEphemeral) // Terminal Eph. ID
                .write(cardEphemeral); // Card Eph. ID

        // The derivation uses the private half of the terminal ephemeral key and requests only the
        // K0 label.
        Map<Byte, SymmetricKey> keys = authenticationKeyset().terminalEphemeralKey().getPrivateKey().deriveKeys(
                cardEphemeralPublicKey,
                akeDerivationConstant.toByteArray(),
                K0_LABEL);
        byte[] encryptedCertificate = encryptCertificate(keys.get(K0_LABEL), encodedCertificate);

        FluentOutputStream certificateTlv = new FluentOutputStream()
                .write(ENCRYPTED_CERT_TAG)
                .writeLength(encryptedCertificate.length)
                .write(encryptedCertificate);
        // The template holds just the encrypted certificate TLV; unlike AkeCommand, no ephemeral
        // public key TLV is added.
        command.setData(new FluentOutputStream()
                .write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes())
                .writeLength(certificateTlv.size())
                .write(certificateTlv.toByteArray())
                .toByteArray());
        return command;
    }

    public SessionCrypto parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        return parseResponseWithPrivacy(cardEphemeralPublicKey, authenticationTemplate).sessionCrypto();
    }
}
