/*
 * Builds a script of secured APDUs ahead of time and later turns the device's responses back into
 * command results. The first constructor queues setup commands (an optional applet select, a DF
 * select, and an optional pseudo-random challenge and authentication) and records each one's index
 * and failure phase. The second starts from an existing selection and session crypto and queues
 * none. Commands added while in CREATING are secured with the session crypto current at that
 * moment. generateScript works only once from CREATING; processScriptResult then pairs responses
 * with the generated APDUs, lets setup responses replace the session crypto, and returns the
 * results of the added commands.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.commands.PseudoRandomAuthentication;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.InvalidCounterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can be used to generate a script of secured APDUs that typically are transferred to a device which immediately (offline)
 * executes the received APDUs.
 */
public class SeosOfflineScript {
    private static final Logger LOGGER = LoggerFactory.getLogger(SeosOfflineScript.class);

    /**
     * One entry per queued command in queue order; each entry keeps the crypto and settings that
     * were current when it was queued.
     */
    private final List<ScriptCommand> scriptCommands = new ArrayList<>();
    private final SelectionResult selectionResult;
    private final boolean requireSecureMessaging;

    /**
     * Stays null when the first constructor gets no symmetric authentication keyset; in that case
     * no command is KEK protected and sessionKeys returns null.
     */
    private SessionCrypto sessionCrypto = null;
    /**
     * Response context used by processScriptResult; it is recreated when the authentication
     * response replaces sessionCrypto.
     */
    private ApduCommandResponseContext context = null;

    private State state = State.CREATING;
    // Setup commands by script index. Their parseResponse method is called once the full response
    // for that index has been received while processing the script results.
    private final Map<Integer, Command> commandStates = new HashMap<>();
    /**
     * Failure phase for each setup index; processScriptResult uses it to wrap runtime failures in
     * a SessionException.
     */
    private final Map<Integer, SessionException.Phase> commandPhases = new HashMap<>();

    /**
     * Creates a SelectionResult from the specified parameters and prepares authentication when symmetric authentication
     * parameters are supplied.
     * @param parameters the parameters used to setup the script
     */
    public SeosOfflineScript(ScriptParameters parameters) {
        // The selection result is built from the parameters rather than from a card response,
        // because the script is generated before any response exists.
        this.selectionResult = new SelectionResult(
                parameters.getEncryptionAlgorithm(),
                parameters.getHashAlgorithm(),
                parameters.getSelect().adfOid(),
                parameters.getDiversifier()
        );
        requireSecureMessaging = parameters.isRequireSecureMessaging();
        // Indexes start at 0 in queue order. With an applet select, the DF select is at 1, the
        // challenge at 2 and the authentication at 3; without it they are 0, 1 and 2.
        int commandIndex = 0;
        if (parameters.isSelectApplet()) {
            addSetupCommand(SelectionCommands.selectSeosByAID(), commandIndex++, SessionException.Phase.SELECT_SEOS);
        }
        addSetupCommand(selectCommand(parameters), commandIndex++, SessionException.Phase.SELECT_DF);

        if (parameters.getSymmetricAuthenticationKeyset() != null) {
            addSetupCommand(
                    SelectionCommands.generalAuthenticatePseudoRandomGetChallenge(
                            parameters.getSymmetricAuthenticationKeyset(),
                            (short) parameters.getCounter(),
                            selectionResult
                    ),
                    commandIndex++, SessionException.Phase.AUTHENTICATION
            );

            // Kept in a variable because its parseResponse is also called below, before any
            // response exists.
            final Command authenticatePseudoRandomAuthenticationCommand = SelectionCommands.generalAuthenticatePseudoRandomAuthentication(
                    parameters.getSymmetricAuthenticationKeyset(),
                    parameters.getCounter(),
                    selectionResult,
                    parameters.isUseTestVectors()
            );

            // The index is not incremented here because this is the last setup command, and later
            // commands get no entry in commandStates.
            addSetupCommand(
                    authenticatePseudoRandomAuthenticationCommand,
                    commandIndex, SessionException.Phase.AUTHENTICATION
            );

            // All setup commands were queued while sessionCrypto was still null. Parsing with no
            // response yields the SessionCrypto used to secure the added commands, and
            // handleInitCommand replaces it once the card's authentication response arrives.
            sessionCrypto = (SessionCrypto) authenticatePseudoRandomAuthenticationCommand.parseResponse(null);
            // The KEK keys must be set here so that addSessionCommand can protect KekProtected
            // commands.
            sessionCrypto.staticKekKeys(parameters.kekKeyPair());
        }
    }

    /**
     * Creates a script from the specified SelectionResult and SessionCrypto, to which further commands
     * can be appended.
     */
    public SeosOfflineScript(
            SelectionResult selectionResult,
            boolean requireSecureMessaging,
            SessionCrypto sessionCrypto) {
        // With no setup commands, commandStates and commandPhases stay empty, so every full
        // response is returned to the caller and runtime failures propagate unchanged.
        this.selectionResult = selectionResult;
        this.requireSecureMessaging = requireSecureMessaging;
        this.sessionCrypto = sessionCrypto;
    }

    public void addScriptCommand(final Command command) {
        // Commands can only be added before generateScript moves the state past CREATING.
        if (state != State.CREATING) {
            throw new IllegalStateException("The script has already been committed");
        }
        addSessionCommand(command);
    }

    private enum State { CREATING, GENERATED, PROCESSED}

    /**
     * Generates the list of APDUs for all commands of this script. Can only be called once.
     */
    public List<ApduCommand> generateScript() {
        // Only CREATING may generate; any second call, or a call after processing, throws.
        if (state == State.PROCESSED) {
            throw new IllegalStateException("Script has already been executed");
        } else if (state == State.GENERATED) {
            throw new IllegalStateException("The script has already been generated");
        }
        state = State.GENERATED;

        final List<ApduCommand> apduCommands = new ArrayList<>();

        for (final ScriptCommand scriptCommand : scriptCommands) {
            // Each command gets its own context built from the crypto it was queued with, and
            // chaining can turn one command into several APDUs.
            final List<ApduCommand> generated = new ApduCommandResponseContext(scriptCommand.sessionCrypto())
                    .chainAndSecureCommand(
                            scriptCommand.command(),
                            scriptCommand.selectionResult(),
                            scriptCommand.isRequireSecureMessaging()
                    );
            if (LOGGER.isDebugEnabled()) {
                for (final ApduCommand apduCommand : generated) {
                    LOGGER.debug("Script: {}", apduCommand.toHexString());
                }
            }
            apduCommands.addAll(generated);
        }

        // no session crypto exists when the script was created without symmetric authentication
        if (sessionCrypto != null) {
            // Resets the session state that securing the commands advanced, before
            // processScriptResult reuses the same crypto object.
            sessionCrypto.resetSessionState();
        }
        return apduCommands;
    }

    /**
     * apduCommands must be the list returned by generateScript, because each response is paired
     * with the APDU at the running index. The state becomes PROCESSED before the input is checked,
     * so even a failed call blocks generateScript.
     */
    public List<CommandResult<byte[]>> processScriptResult(
            final List<ApduCommand> apduCommands,
            final List<ApduResult> apduResults
    ) throws SessionException {
        state = State.PROCESSED;

        if (apduResults == null) {
            throw new IllegalArgumentException("apduResults must not be null");
        }

        final List<CommandResult<byte[]>> results = new ArrayList<>();

        int commandIndex = 0;
        // Starts with the crypto held now, which for an authenticated script is the one created at
        // construction until the authentication response replaces it.
        context = new ApduCommandResponseContext(sessionCrypto);
        try {
            for (final ApduResult apduResult : apduResults) {
                LOGGER.debug("Script response: {}", apduResult.toHexString());
                final PartialCommandResult partialCommandResult =
                        context.appendAndDecryptResponse(apduCommands.get(commandIndex), apduResult);
                // Only full results are acted on; the context accumulates partial responses until
                // they are complete.
                if (partialCommandResult.state() == PartialCommandResult.State.FULL) {
                    final Command command = commandStates.get(commandIndex);
                    final CommandResult<byte[]> commandResult = partialCommandResult.result();

                    if (command == null) {
                        // Appended script command: its result is returned to the caller
                        results.add(commandResult);
                    } else {
                        // Setup command: its response is parsed to update the script state
                        handleInitCommand(command, apduCommands.get(commandIndex), commandResult);
                    }
                }

                // Only move on to the next command once its response is no longer partial
                if (partialCommandResult.state() != PartialCommandResult.State.PARTIAL_RESPONSE) {
                    // For example, if the response for index 4 arrives in two pieces, the first
                    // partial piece keeps the index at 4, and the second is handled as a full
                    // result before the index moves to 5.
                    ++commandIndex;
                }
            }
        } catch (InvalidCounterException e) {
            // A counter mismatch is reported with the counter value the card expected.
            throw new AuthenticationCounterException(e.expectedCounter());
        } catch (RuntimeException e) {
            // commandIndex still points at the failing response, so a failure during setup reports
            // that step's phase, while a failure on an added command is rethrown unchanged.
            final SessionException.Phase phase = commandPhases.get(commandIndex);
            if (phase != null) {
                throw new SessionException(phase, "Failed to process script results", e);
            }
            throw e;
        }

        return results;
    }

    // Lets a setup command parse its response. Pseudo random authentication also replaces the session crypto
    // and the response context used for the following responses.
    private void handleInitCommand(
            final Command command,
            final ApduCommand initCommand,
            final CommandResult<byte[]> commandResult) {
        if (command instanceof PseudoRandomAuthentication) {
            final PseudoRandomAuthentication authenticatePseudoRandomAuthenticationCommand =
                    (PseudoRandomAuthentication) command;
            // The IFD randoms are recovered from the APDU that was actually sent, and they must be
            // set before the response is parsed.
            authenticatePseudoRandomAuthenticationCommand.initIfdRandomsFromApduCommand(initCommand);
            sessionCrypto = authenticatePseudoRandomAuthenticationCommand.parseResponse(commandResult.responseData());
            // A new context makes the following responses decrypt with the keys from this
            // authentication.
            context = new ApduCommandResponseContext(sessionCrypto);
        } else {
           command.parseResponse(commandResult.responseData());
        }
    }

    /**
     * @return session keys established when generating this script, or <code>null</code> if
     *         symmetric authentication was not specified when this script was created.
     */
    public SessionEstablishmentResult sessionKeys() {
        return sessionCrypto != null ? sessionCrypto.keys() : null;
    }

    //
    // Package private methods
    //
    Map<Integer, Command> commandStates() {
        // Returns the map itself, which the parser uses to tell setup APDU positions apart from
        // added commands.
        return commandStates;
    }

    private void addSetupCommand(final Command command, int commandIndex, SessionException.Phase phase) {
        // Uses the current sessionCrypto field, which is still null while the first constructor
        // queues its setup commands.
        scriptCommands.add(new ScriptCommand(command, selectionResult, sessionCrypto, requireSecureMessaging));
        commandStates.put(commandIndex, command);
        commandPhases.put(commandIndex, phase);
    }

    private void addSessionCommand(final Command command) {
        // KEK protection is applied when the command is queued, and only if session crypto exists.
        if (command instanceof KekProtected && sessionCrypto != null) {
            sessionCrypto.protectWithKek((KekProtected) command);
        }
        scriptCommands.add(new ScriptCommand(command, selectionResult, sessionCrypto, requireSecureMessaging));
    }

    private Command selectCommand(ScriptParameters parameters) {
        // ADF and EXTENDED_ADF select the configured ADF OID plus any additional OIDs, while GDF
        // needs only the privacy keyset.
        switch (parameters.getSelect().type()) {
        case ADF:
            return SelectionCommands.selectAdfWithPrivacy(
                    parameters.getPrivacyKeyset(),
                    parameters.getSelect().adfOid(),
                    parameters.getSelect().additionalAdfOids()
            );
        case EXTENDED_ADF:
            return SelectionCommands.extendedSelectAdfWithPrivacy(
                    parameters.getPrivacyKeyset(),
                    parameters.getSelect().adfOid(),
                    parameters.getSelect().additionalAdfOids()
            );
        case GDF:
            return SelectionCommands.selectGdfWithPrivacy(parameters.getPrivacyKeyset());
        default:
            throw new IllegalStateException("Unknown selection type");
        }
    }

    /**
     * Freezes a queued command together with the selection, crypto and secure messaging flag it
     * will be secured with.
     */
    private static class ScriptCommand {
        private final Command command;
        private final SelectionResult selectionResult;
        private final SessionCrypto sessionCrypto;
        private final boolean requireSecureMessaging;

        ScriptCommand(final Command command, final SelectionResult selectionResult, final SessionCrypto sessionCrypto, final boolean requireSecureMessaging) {
            this.command = command;
            this.selectionResult = selectionResult;
            this.sessionCrypto = sessionCrypto;
            this.requireSecureMessaging = requireSecureMessaging;
        }

        Command command() { return command; }
        SelectionResult selectionResult() { return selectionResult; }
        SessionCrypto sessionCrypto() { return sessionCrypto; }
        boolean isRequireSecureMessaging() { return requireSecureMessaging; }
    }
}
