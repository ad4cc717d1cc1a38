/*
 * Relays the supplied bytes to the card in a general authenticate ECC command and returns the
 * card's raw reply once its authentication template is found to contain a challenge tag. Among the
 * card-facing relay commands, this is the one that expects a challenge rather than an encrypted
 * certificate. A missing challenge tag raises SeosException.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeEphemeralExchangeToCard
        implements Command<byte[]> {

    private final byte[] ephemeralExchangeTerminalResponse;
    private final KeyNumber cardKeyNumber;
    private final boolean isCardGlobalKey;

    AkeInTerminalModeEphemeralExchangeToCard(byte[] ephemeralExchangeTerminalResponse,
                                             KeyNumber cardKeyNumber,
                                             boolean isCardGlobalKey) {
        this.ephemeralExchangeTerminalResponse = ephemeralExchangeTerminalResponse;
        this.cardKeyNumber = cardKeyNumber;
        this.isCardGlobalKey = isCardGlobalKey;
    }

    public boolean supportsSecureMessaging() {
        return false;
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        // The data is passed as given, with no check that it is a well-formed template.
        ApduCommand apduCommand = SeosApduFactory.generalAuthenticateEcc(cardKeyNumber.keyReference(isCardGlobalKey));
        apduCommand.setData(ephemeralExchangeTerminalResponse);
        return apduCommand;
    }

    public byte[] parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        if(!authenticationTemplate.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            throw new SeosException("Invalid response, expected challenge tag in the authentication template");
        }
        // Returned whole, including the template wrapper, rather than the challenge content alone.
        return responseData;
    }

}
