/*
 * Builds the single-step key agreement request, which sends the terminal certificate in clear
 * together with the terminal ephemeral public key, and turns the card's reply into session crypto.
 * The reply must carry both the card ephemeral key and the encrypted card certificate, which the
 * base class feeds into its two-round derivation.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

class AkeCommand
        extends AkeCommandBase<SessionCrypto> {
    AkeCommand(AsymmetricAuthenticationKeyset keyset, boolean useDynamicKek) {
        super(keyset, useDynamicKek);
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand command = SeosApduFactory.akeCommand(authenticationKeyset().keyReference());
        byte[] encodedCertificate = authenticationKeyset().terminalCertificate().encoded();
        FluentOutputStream certificateTvl = new FluentOutputStream()
                .write(CERTIFICATE_TAG)
                .writeLength(encodedCertificate.length)
                .write(encodedCertificate);
        FluentOutputStream ephemeralKeyTvl = ephemeralPublicKey();
        // The template length covers both nested TLVs, so each one is built first and measured
        // with size() before it is written.
        command.setData(new FluentOutputStream()
                .write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes())
                .writeLength(certificateTvl.size() + ephemeralKeyTvl.size())
                .write(certificateTvl.toByteArray())
                .write(ephemeralKeyTvl.toByteArray())
                .toByteArray());
        return command;
    }

    public SessionCrypto parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        // Takes the no-privacy path because the card ephemeral key arrives in this same response;
        // derivation failures surface as SeosException.
        return parseResponseNoPrivacy(authenticationTemplate).sessionCrypto();
    }
}
