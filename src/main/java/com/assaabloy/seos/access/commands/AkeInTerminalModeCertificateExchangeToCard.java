/*
 * Forwards a byte array it was given, unchanged, to the card as a general authenticate ECC command
 * addressed by the card key number. The reply is accepted only if its authentication template
 * holds an encrypted certificate; otherwise SeosException is thrown. No decryption or derivation
 * happens here, and the bytes pass through untouched in both directions.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeCertificateExchangeToCard
        implements Command<byte[]> {

    private final byte[] terminalEncryptedCertificateResponse;
    private final KeyNumber cardKeyNumber;
    private final boolean isCardGlobalKey;

    AkeInTerminalModeCertificateExchangeToCard(byte[] terminalEncryptedCertificateResponse, KeyNumber cardKeyNumber, boolean isCardGlobalKey) {
        this.terminalEncryptedCertificateResponse = terminalEncryptedCertificateResponse;
        this.cardKeyNumber = cardKeyNumber;
        this.isCardGlobalKey = isCardGlobalKey;
    }
    public boolean supportsSecureMessaging() {
        return false;
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        // The global flag picks which key reference the key number yields.
        ApduCommand apduCommand = SeosApduFactory.generalAuthenticateEcc(cardKeyNumber.keyReference(isCardGlobalKey));
        apduCommand.setData(terminalEncryptedCertificateResponse);
        return apduCommand;
    }

    public byte[] parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        if(!authenticationTemplate.containsTag(AuthenticationTemplate.ENCRYPTED_CERTIFICATE)) {
            throw new SeosException("Invalid response, expected encrypted certificate tag in the authentication template");
        }
        // The full response is returned, not just the certificate content, so it can be sent on
        // verbatim as another command's data.
        return responseData;
    }

}
