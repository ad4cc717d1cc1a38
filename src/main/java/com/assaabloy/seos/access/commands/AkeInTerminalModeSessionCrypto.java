/*
 * Forwards given bytes in a terminal-mode general authenticate ECC command and builds session
 * crypto from the session keys that the reply carries as template entries. Unlike AkeCommandBase,
 * no key agreement runs here: the ENC and MAC keys, the optional KEK keys and the SSC are all read
 * straight from the response. A reply without the session keys tag raises SeosException.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

class AkeInTerminalModeSessionCrypto
        implements Command<SessionCrypto> {

    private final byte[] cardResponse;
    private final KeyNumber keyNumber;
    private final boolean global;

    AkeInTerminalModeSessionCrypto(byte[] cardResponse, KeyNumber keyNumber, boolean global) {
        this.cardResponse = cardResponse;
        this.keyNumber = keyNumber;
        this.global = global;
    }

    public boolean supportsSecureMessaging() {
        return false;
    }

    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand apduCommand = SeosApduFactory.generalAuthenticateEccTerminalMode(keyNumber.keyReference(global));
        apduCommand.setData(cardResponse);
        return apduCommand;
    }

    public SessionCrypto parseResponse(byte[] responseData) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(responseData);
        if(!authenticationTemplate.containsTag(AuthenticationTemplate.SESSION_KEYS)) {
            throw new SeosException("Invalid response, expected session keys tag in the authentication template");
        }

        // Each session key is wrapped as an AES-128 key taken directly from its tag content.
        SymmetricKeyBc sessionEnc = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authenticationTemplate.getContent(AuthenticationTemplate.SESSION_ENC));
        SymmetricKeyBc sessionMac = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authenticationTemplate.getContent(AuthenticationTemplate.SESSION_MAC));
        // KEKs are used only when both tags are present. If just one is there, neither is read,
        // both KEK variables stay null, and the two-key result is built.
        boolean hasKeks = authenticationTemplate.containsTag(AuthenticationTemplate.SESSION_KEK_ENC) &&
                authenticationTemplate.containsTag(AuthenticationTemplate.SESSION_KEK_MAC);
        SymmetricKeyBc sessionKekEnc = null;
        SymmetricKeyBc sessionKekMac = null;

        if(hasKeks) {
            sessionKekEnc = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authenticationTemplate.getContent(AuthenticationTemplate.SESSION_KEK_ENC));
            sessionKekMac = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, authenticationTemplate.getContent(AuthenticationTemplate.SESSION_KEK_MAC));
        }

        // The SSC content takes the third constructor slot, the one where AkeCommandBase passes
        // the terminal MAC.
        byte[] ssc = authenticationTemplate.getContent(AuthenticationTemplate.SESSION_SSC);
        return new SessionEstablishmentResult(
                EncryptionAlgorithm.AES_128,
                hasKeks ?
                        new KeyDerivationResult(sessionEnc, sessionMac, sessionKekEnc, sessionKekMac) :
                        new KeyDerivationResult(sessionEnc, sessionMac),
                ssc).sessionCrypto();
    }

}
