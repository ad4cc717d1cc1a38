/*
 * Opens Seos sessions over one ApduConnection and keeps the most recent one, so that at most one
 * open session exists per connection. Each path builds a SessionImpl and, when the connection asks
 * for it, first selects the Seos applet by AID. It then either establishes a new session, resumes
 * one from earlier selection and establishment results, or only reads the algorithm info through a
 * privacy GDF selection. Establishing and resuming refuse to run while the stored session is still
 * open, while reading algorithm info reuses the stored session's selection result without sending
 * anything.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.AlgorithmInfo;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Used to establish an SEOS session with the configured {@link ApduConnection}.
 */
public class SeosConnection {
    private final ApduConnection apduConnection;
    /**
     * Last session returned by establish or resume, null before that; it is replaced only by a
     * newer session, even after it has closed.
     */
    private Session currentSession;

    public SeosConnection(ApduConnection apduConnection) {
        this.apduConnection = apduConnection;
    }

    /**
     * With no stored session this uses a throwaway SessionImpl without secure messaging that is
     * never stored, and failures throw SeosException rather than SessionException.
     */
    public AlgorithmInfo readAlgorithmInfo() {
        if (currentSession != null) {
            return currentSession.selectionResult().algorithmInfo();
        }
        final SessionImpl session = new SessionImpl(apduConnection, false);
        if (apduConnection.requiresSelectAid()) {
            final CommandResult<Void> selectCmdResult = session.execute(SelectionCommands.selectSeosByAID());
            if (selectCmdResult.status() != CommandResult.Status.SUCCESS) {
                throw new SeosException("Could not select Seos");
            }
        }

        // The algorithm info comes from the SelectionResult of a GDF selection made with the
        // GenesisPrivacyKeyset.
        final CommandResult<SelectionResult> result = session.execute(
                SelectionCommands.selectGdfWithPrivacy(new GenesisPrivacyKeyset()));

        // A success status with no response data also fails, since there is no SelectionResult to
        // read.
        if (result.status() != CommandResult.Status.SUCCESS || !result.hasResponseData()) {
            throw new SeosException("Failed to read Seos algorithm info");
        }
        return result.responseData().algorithmInfo();
    }

    /**
     * Rebuilds a session from saved selection and establishment results instead of running the
     * establishment exchange again.
     */
    public Session resumeSession(SelectionResult selectionResult,
                          SessionEstablishmentResult sessionEstablishmentResult,
                          boolean requireSecureMessaging) throws SessionException {

        // Only a stored session that is still open blocks this; a closed one is simply replaced.
        if (currentSession != null && currentSession.isOpen()) {
            throw new IllegalStateException("There is already an open session on this ApduConnection");
        }

        final SessionImpl session = new SessionImpl(apduConnection, requireSecureMessaging);
        if (apduConnection.requiresSelectAid()) {
            final CommandResult<Void> selectCmdResult = session.execute(SelectionCommands.selectSeosByAID());
            verifyCommandResult(selectCmdResult, "Could not select Seos");
        }
        session.resumeSession(selectionResult, sessionEstablishmentResult, requireSecureMessaging);
        // The session is stored only after resumeSession returns normally, so on an exception the
        // previous session stays current.
        currentSession = session;
        return session;
    }

    /**
     * Establishes an SEOS session with the configured {@link ApduConnection}.
     *
     * @param sessionParameters Parameters used to establish the session.
     * @return A {@link Session} for executing commands on Seos.
     * @throws SessionException Thrown if there was an error during the session establishment.
     */
    public Session establishSession(SessionParameters sessionParameters) throws SessionException {
        return establishSession(sessionParameters, null);
    }

    /**
     * Shared by the public overload, which passes null terminal AKE parameters, and by
     * establishCardSession.
     */
    private Session establishSession(SessionParameters sessionParameters, TerminalAkeParameters terminalAkeParameters)
            throws SessionException {
        if (currentSession != null && currentSession.isOpen()) {
            throw new IllegalStateException("There is already an open session on this ApduConnection");
        }

        // The secure messaging requirement is taken from the session parameters.
        final SessionImpl session = new SessionImpl(apduConnection, sessionParameters.isRequireSecureMessaging());
        if (apduConnection.requiresSelectAid()) {
            final CommandResult<Void> selectCmdResult = session.execute(SelectionCommands.selectSeosByAID());
            verifyCommandResult(selectCmdResult, "Could not select Seos");
        }
        session.establishSession(sessionParameters, terminalAkeParameters);
        currentSession = session;
        return session;
    }

    // Establishes a session with the card session parameters carried by the terminal AKE parameters
    Session establishCardSession(final TerminalAkeParameters terminalAkeParameters) throws SessionException {
        SessionParameters sessionParameters = terminalAkeParameters.getCardSessionParameters();

        return establishSession(sessionParameters, terminalAkeParameters);
    }

    /**
     * Used only for the AID selection, so any non-success status is reported in the SELECT_SEOS
     * phase.
     */
    private void verifyCommandResult(CommandResult<?> cmdResult, String errorMessage) throws SessionException {
        if (cmdResult.status() != CommandResult.Status.SUCCESS) {
            throw new SessionException(SessionException.Phase.SELECT_SEOS, errorMessage);
        }
    }
}
