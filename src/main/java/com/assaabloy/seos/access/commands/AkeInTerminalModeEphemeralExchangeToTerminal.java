/*
 * Opens the terminal-mode exchange. It is the only relay command here that builds its own request
 * data: an authentication template holding a challenge entry, sent with the terminal-mode general
 * authenticate ECC command. The reply must contain a challenge tag and is returned whole.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import org.bouncycastle.util.Arrays;

class AkeInTerminalModeEphemeralExchangeToTerminal implements Command<byte[]> {

    /**
     * One byte of content placed directly after the challenge tag bytes.
     */
    private final static byte[] CHALLENGE_TAG_CONTENT = new byte[]{0x00};
    /**
     * Concatenates the tag bytes and the content with no length byte between them. The template
     * length written in createCommand is the size of this combined array, for example 2 if the tag
     * encodes to one byte.
     */
    private final static byte[] CALLENGE_TAG = Arrays.concatenate(AuthenticationTemplate.CHALLENGE_TAG.toBytes(), CHALLENGE_TAG_CONTENT);

    private final KeyNumber keyNumber;
    private final boolean global;

    AkeInTerminalModeEphemeralExchangeToTerminal(KeyNumber keyNumber, boolean global) {
        this.keyNumber = keyNumber;
        this.global = global;
    }

    public boolean supportsSecureMessaging() {
        return false;
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand apduCommand = SeosApduFactory.generalAuthenticateEccTerminalMode(keyNumber.keyReference(global));
        apduCommand.setData(new FluentOutputStream().write(AuthenticationTemplate.AUTHENTICATION_TEMPLATE_TAG.toBytes())
                .writeLength(CALLENGE_TAG.length)
                .write(CALLENGE_TAG)
                .toByteArray());
        return apduCommand;
    }

    /**
     * A reply lacking the challenge tag raises SeosException; nothing else in it is inspected.
     */
    public byte[] parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        if(!authenticationTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }
        return responseData;
    }
}
