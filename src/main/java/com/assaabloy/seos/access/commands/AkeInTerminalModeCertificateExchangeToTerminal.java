/*
 * Sends a given byte array unchanged in a terminal-mode general authenticate ECC command and
 * checks that the reply contains an encrypted certificate. It is the terminal-mode counterpart of
 * the card-side certificate relay. It builds no TLV and does no cryptography, and a reply without
 * the encrypted certificate tag raises SeosException.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeCertificateExchangeToTerminal
        implements Command<byte[]> {

    private final byte[] ephemeralResponseFromCard;
    private final KeyNumber keyNumber;
    private final boolean isTerminalGlobalKey;

    AkeInTerminalModeCertificateExchangeToTerminal(byte[] ephemeralResponseFromCard, KeyNumber keyNumber, boolean isTerminalGlobalKey) {
        this.ephemeralResponseFromCard = ephemeralResponseFromCard;
        this.keyNumber = keyNumber;
        this.isTerminalGlobalKey = isTerminalGlobalKey;
    }
    public boolean supportsSecureMessaging() {
        return false;
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        // Uses the terminal-mode factory method, unlike the card-facing relay commands, with the
        // key reference chosen by the global flag.
        ApduCommand apduCommand = SeosApduFactory.generalAuthenticateEccTerminalMode(keyNumber.keyReference(isTerminalGlobalKey));
        apduCommand.setData(ephemeralResponseFromCard);
        return apduCommand;
    }

    public byte[] parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        if(!authenticationTemplate.containsTag(AuthenticationTemplate.ENCRYPTED_CERTIFICATE)) {
            throw new SeosException("Invalid response, expected encrypted certificate tag in the authentication template");
        }
        // Returns the complete template bytes so the caller can forward them without re-encoding.
        return responseData;
    }

}
