/*
 * Runs an authenticated key exchange in two steps over one command built from the same keyset and
 * dynamic KEK flag. generateAkeChallenge() gives the single APDU to send. The caller then passes
 * the collected responses to akeAuthenticatedScript(), which checks every status, derives
 * SessionCrypto from the last response's data, and returns an offline script with secure messaging
 * on and AES-128/SHA-256 selected.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.commands.AuthenticatedKeyExchangeCommands;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.util.Arrays;
import java.util.List;

public class AuthenticatedKeyExchange  {
    private final AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset;
    private final boolean useDynamicKek;

    public AuthenticatedKeyExchange(AsymmetricAuthenticationKeyset asymmetricAuthenticationKeyset, boolean useDynamicKek) {
        this.asymmetricAuthenticationKeyset = asymmetricAuthenticationKeyset;
        this.useDynamicKek = useDynamicKek;
    }

    public List<ApduCommand> generateAkeChallenge() {
        return Arrays.asList(createAkeCommand().createCommand(null));
    }

    public SeosOfflineScript akeAuthenticatedScript(List<ApduResult> responses) throws SessionException {
        validateResponse(responses);

        // An empty list passes validation, but responses.get(-1) then throws
        // IndexOutOfBoundsException.
        SessionCrypto sessionCrypto = createAkeCommand().parseResponse(responses.get(responses.size() - 1).data());
        SelectionResult selectionResult = new SelectionResult(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, null, null);

        return new SeosOfflineScript(selectionResult, true, sessionCrypto);
    }

    private Command<SessionCrypto> createAkeCommand() {
        return AuthenticatedKeyExchangeCommands.NoTerminalPrivacy.command(asymmetricAuthenticationKeyset, useDynamicKek);
    }

    /**
     * Stops at the first response without NO_ERROR. A failure in the first response is reported as
     * the SELECT_SEOS phase and any later failure as AUTHENTICATION, so a list whose second entry
     * fails reports AUTHENTICATION.
     */
    private void validateResponse(List<ApduResult> responses) throws SessionException {
        int counter = 0;
        for (ApduResult response : responses) {
            if (response.status() != StatusWord.NO_ERROR) {
                throw new SessionException(counter == 0 ? SessionException.Phase.SELECT_SEOS : SessionException.Phase.AUTHENTICATION,
                        "Session establishment failed with status word: " + response.status());
            }
            counter++;
        }
    }
}
