/*
 * First step of the privacy variant. It sends only the terminal ephemeral public key inside an
 * authentication template and returns the content of the challenge tag from the card's reply. That
 * content is what the base class treats as the card ephemeral key, the kind of value
 * AkeWithPrivacyCertificateExchange takes in its constructor. No derivation happens at this step.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

class AkeWithPrivacyEphemeralExchange
        extends AkeCommandBase<byte[]> {

    AkeWithPrivacyEphemeralExchange(AsymmetricAuthenticationKeyset keyset, boolean useDynamicKek) {
        super(keyset, useDynamicKek);
    }

    public boolean supportsSecureMessaging() {
        return false;
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand command = SeosApduFactory.generalAuthenticateEcc(authenticationKeyset().keyReference());
        FluentOutputStream publicKeyTlv = ephemeralPublicKey();
        command.setData(new FluentOutputStream()
                .write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes())
                .writeLength(publicKeyTlv.size())
                .write(publicKeyTlv.toByteArray())
                .toByteArray());
        return command;
    }

    public byte[] parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        if (!authenticationTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }
        // Returns the tag content, not the whole response, unlike the terminal-mode relays; a
        // missing challenge tag has already raised SeosException before this point.
        return authenticationTemplate.getContent(AuthenticationTemplate.CHALLENGE_TAG);
    }
}
