/*
 * Keeps one card session's state: connection, selection result, session crypto and whether secure
 * messaging applies. Every command goes through the private execute helper. establishSession, or
 * resumeSession, must come before commands. Establishment selects the file with a privacy keyset,
 * then authenticates in one of two ways: by relaying a key exchange to a terminal, or by a
 * symmetric challenge followed by mutual authentication. The helper chains and secures each
 * command through a context, fetches 61xx continuations and stops at the first failing APDU.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.commands.AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.List;

/**
 * The online session: selects the file with privacy, authenticates, then runs each command over
 * the connection, chained and with secure messaging as the session requires, and reads answers
 * longer than one APDU with GET RESPONSE.
 */
class SessionImpl implements Session {
    private final ApduConnection connection;
    /**
     * Not final because establishSession and resumeSession reset it; the execute helper passes it
     * to the context when wrapping commands.
     */
    private boolean requireSecureMessaging;
    /**
     * Null after an EMPTY selection; it is given to each command's chaining and to mutual
     * authentication.
     */
    private SelectionResult selectionResult;
    /**
     * Null until authentication succeeds; commands then run without session crypto.
     */
    private SessionCrypto sessionCrypto;
    /**
     * close only flips this flag, and nothing is sent to the card.
     */
    private boolean open = true;

    SessionImpl(ApduConnection connection, boolean requireSecureMessaging) {
        this.connection = connection;
        this.requireSecureMessaging = requireSecureMessaging;
    }

    void establishSession(SessionParameters parameters, TerminalAkeParameters terminalAkeParameters) throws SessionException {
        // Drops earlier keys, so a re-selection without a keyset, or a failed authentication, ends
        // with no session crypto.
        sessionCrypto = null;
        // A terminal key exchange forces secure messaging even when the card parameters carry no
        // authentication keyset.
        requireSecureMessaging = parameters.isRequireSecureMessaging() || terminalAkeParameters != null;
        // Selection runs first because mutual authentication needs selectionResult; a selection
        // failure is already a SELECT_DF SessionException and is not rewrapped.
        select(parameters);
        try {
            // The terminal relay wins over a symmetric keyset; with neither, the session stays
            // unauthenticated.
            if (terminalAkeParameters != null) {
                sessionCrypto = keyExchangeWithTerminal(terminalAkeParameters);
            } else if (parameters.authenticationKeyset() != null) {
                // The challenge step returns the card's random, which mutual authentication
                // consumes to produce the session crypto.
                byte[] randomIcc = authenticationStep(connection,
                        SelectionCommands.generalAuthenticateGetChallenge(parameters.authenticationKeyset()));
                sessionCrypto = authenticationStep(connection, SelectionCommands.generalAuthenticateMutualAuthentication(
                        parameters.authenticationKeyset(), randomIcc, selectionResult, false));
            }
        } catch (SeosException | IOException e) {
            // A SeosException from a failed step and an IOException from the link both become an
            // AUTHENTICATION-phase SessionException.
            throw new SessionException(SessionException.Phase.AUTHENTICATION, "Authentication failed", e);
        }
    }

    /**
     * Restores an earlier established session without talking to the card;
     * sessionEstablishmentResult must not be null.
     */
    void resumeSession(SelectionResult selectionResult, SessionEstablishmentResult sessionEstablishmentResult,
                       boolean requireSecureMessaging) {
        this.selectionResult = selectionResult;
        this.sessionCrypto = sessionEstablishmentResult.sessionCrypto();
        this.requireSecureMessaging = requireSecureMessaging;
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        if (!open) {
            throw new IllegalStateException("Session is closed");
        }
        try {
            return execute(connection, command, sessionCrypto);
        } catch (IOException e) {
            throw new SeosException("Failed to send command: " + command, e);
        }
    }

    @Override
    public void reSelect(SessionParameters sessionParameters) throws SessionException {
        establishSession(sessionParameters, null);
    }

    @Override
    public SelectionResult selectionResult() {
        return selectionResult;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    private void select(SessionParameters parameters) throws SessionException {
        Select selection = parameters.selection();
        Command<SelectionResult> command;
        // EMPTY clears the selection and sends nothing; any type other than EMPTY, GDF or ADF
        // falls to the extended select.
        switch (selection.type()) {
            case EMPTY:
                selectionResult = null;
                return;
            case GDF:
                command = SelectionCommands.selectGdfWithPrivacy(parameters.privacyKeyset());
                break;
            case ADF:
                command = SelectionCommands.selectAdfWithPrivacy(parameters.privacyKeyset(), selection.adfOid(), selection.additionalAdfOids());
                break;
            default:
                command = SelectionCommands.extendedSelectAdfWithPrivacy(parameters.privacyKeyset(), selection.adfOid(), selection.additionalAdfOids());
                break;
        }
        try {
            // Sent without session crypto; a non-success status or an answer with no data fails
            // with the status word in the message.
            CommandResult<SelectionResult> result = execute(connection, command, null);
            if (result.status() != CommandResult.Status.SUCCESS || !result.hasResponseData()) {
                throw new SessionException(SessionException.Phase.SELECT_DF, "Selection failed with status word: " + result.statusWord());
            }
            selectionResult = result.responseData();
        } catch (SeosException | IOException e) {
            // The status-word SessionException thrown in the try passes through unwrapped, since
            // it is neither a SeosException nor an IOException.
            throw new SessionException(SessionException.Phase.SELECT_DF, "Selection failed", e);
        }
    }

    /**
     * Relays the AKE between card and terminal; the first two messages use the selected key, the
     * others the privacy key.
     */
    private SessionCrypto keyExchangeWithTerminal(TerminalAkeParameters parameters) throws IOException {
        ApduConnection terminal = parameters.terminalConnection();
        boolean global = parameters.isGlobalKey();
        // Messages alternate terminal, card, terminal, card, terminal. Each answer's data is the
        // next request's input, and the terminal's last answer is the session crypto.
        byte[] terminalEphemeral = authenticationStep(terminal,
                ReverseTerminalPrivacy.terminalEphemeralExchangeRequest(parameters.selectedKey(), global));
        byte[] cardEphemeral = authenticationStep(connection,
                ReverseTerminalPrivacy.cardEphemeralExchangeForward(terminalEphemeral, parameters.selectedKey(), global));
        byte[] terminalCertificate = authenticationStep(terminal,
                ReverseTerminalPrivacy.terminalCertificateExchangeRequest(cardEphemeral, parameters.privacyKey(), global));
        byte[] cardCertificate = authenticationStep(connection,
                ReverseTerminalPrivacy.cardCertificateExchangeForward(terminalCertificate, parameters.privacyKey(), global));
        return authenticationStep(terminal,
                ReverseTerminalPrivacy.terminalSessionCryptoRequest(cardCertificate, parameters.privacyKey(), global));
    }

    /**
     * Turns a non-success status or missing response data into an unchecked SeosException;
     * otherwise it returns the parsed data.
     */
    private <T> T authenticationStep(ApduConnection target, Command<T> command) throws IOException {
        CommandResult<T> result = execute(target, command, null);
        if (result.status() != CommandResult.Status.SUCCESS || !result.hasResponseData()) {
            throw new SeosException(command + " failed with status word: " + result.statusWord());
        }
        return result.responseData();
    }

    private <T> CommandResult<T> execute(ApduConnection target, Command<T> command, SessionCrypto crypto) throws IOException {
        // A new context for each command, so its chaining and response state covers only this
        // command.
        ApduCommandResponseContext context = new ApduCommandResponseContext(crypto);
        // One command may become several APDUs; selectionResult and the secure messaging flag
        // decide how they are wrapped.
        List<ApduCommand> apdus = context.chainAndSecureCommand(command, selectionResult, requireSecureMessaging);
        CommandResult<byte[]> result = null;
        for (ApduCommand apdu : apdus) {
            ApduResult response = target.send(apdu);
            PartialCommandResult<byte[]> partial = context.appendAndDecryptResponse(apdu, response);
            // While the card answers 61xx, GET RESPONSE goes to the same target and the piece is
            // appended under the same APDU.
            while (partial.state() == PartialCommandResult.State.PARTIAL_RESPONSE) {
                response = target.send(SeosApduFactory.getResponseCommand(response.status()));
                partial = context.appendAndDecryptResponse(apdu, response);
            }
            result = partial.result();
            // A failing APDU ends the loop, so the remaining APDUs are not sent.
            if (result.status() != CommandResult.Status.SUCCESS) {
                return new CommandResult<>(result.statusWord());
            }
        }
        // Only the final APDU's accumulated data is parsed; without data, the result has a null
        // payload and parseResponse is not called.
        byte[] data = result.responseData();
        return new CommandResult<>(result.statusWord(), data == null ? null : command.parseResponse(data));
    }
}
