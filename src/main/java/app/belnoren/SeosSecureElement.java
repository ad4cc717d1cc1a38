/*
 * Runs Seos sessions, reader sessions and APDU scripts over one SecureElementConnection aimed at
 * the Seos applet AID. Each entry point first calls openConnection, which polls until the shared
 * connection is closed and then opens it under the connection's lock. On failure the connection is
 * closed before the error leaves; runServerScript always closes it, and a returned session takes
 * it over. runScript retries failed runs with the same delay and time limit used for polling, and
 * merges the first result with the last retry.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElement implements SecureElementService {
    private static final Logger log = LoggerFactory.getLogger(SeosSecureElement.class);

    private static final int initialRetryDelay = 20;
    private static final int maxRetryWindow = 2000;

    private final SecureElementConnection connection;

    /**
     * These two values serve both as the poll interval and limit in openConnection and as the
     * retry interval and limit in retryScript, in milliseconds.
     */
    private int retryDelay = initialRetryDelay;
    private int retryTimeout = maxRetryWindow;

    private SeosConnection seosConnection;

    public SeosSecureElement(SecureElementConnection connection) {
        this.connection = connection;
        // Built once over the same connection, so sessions it creates share the open and close
        // state used here.
        this.seosConnection = new SeosConnection(connection);
    }

    @Override
    public byte[] getAid() {
        return SeosConstants.getSeosAppletAid();
    }

    @Override
    public Session openSession(SessionParameters sessionParameters) throws SessionException {
        // Returns once the connection is opened, or throws ApiException with SDK_BUSY when
        // retryTimeout runs out.
        openConnection(connection, retryTimeout, retryDelay);
        try {
            connection.select(SeosConstants.getSeosAppletAid(), false);

            Session session = seosConnection.establishSession(sessionParameters);
            // On success the connection stays open and is handed to GuardedSession.
            return new GuardedSession(connection, session);
        } catch (IOException e) {
            // IOException is wrapped in ReaderSessionException. SessionException and runtime
            // failures close the connection and are rethrown unchanged.
            connection.close();
            throw new ReaderSessionException("Failed to open seos session", e);
        } catch (SessionException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    @Override
    public ReaderSession openReaderSession(byte[] aid, boolean destructive) {
        openConnection(connection, retryTimeout, retryDelay);
        try {
            // The reader session takes over the open connection; only an IOException while
            // building it closes the connection here.
            return new SecureElementReaderSession(connection, aid, destructive);
        } catch (IOException e) {
            connection.close();
            throw new ReaderSessionException("Failed to open reader session", e);
        }
    }

    @Override
    public ApduSequenceResult runScript(ApduScript script) {
        // Each run opens the connection through its reader session and closes it with the session.
        ApduSequenceResult result = runApduScript(script);
        // Retries after a connection error, or when the failure word is UNKNOWN and no acknowledge
        // code came back.
        if (result.isConnectionError() || needsRetry(result)) {

            result = retryScript(script, result);
        }
        return result;
    }

    @Override
    public ApduSequenceResult runServerScript(ApduScript script) {
        List responses;
        // Unlike runScript, this sends the commands straight through SeosOfflineScriptExecutor on
        // the raw connection, with no reader session and no retry.
        openConnection(connection, retryTimeout, retryDelay);

        try {
            connection.select(getAid(), false);
            SeosOfflineScriptExecutor executor = new SeosOfflineScriptExecutor(connection);
            responses = executor.execute(script.getCommands());
        } catch (IOException e) {
            throw new ApiException(
                    InternalErrorCode.SECURE_ELEMENT_ERROR,
                    e,
                    "Failed to execute server script"
            );
        } finally {
            // Closes the connection after both success and IOException, which is rethrown as
            // ApiException with SECURE_ELEMENT_ERROR.
            connection.close();
        }

        return new ApduSequenceResult(responses);
    }

    /**
     * Turns ReaderSessionException and SecureElementException into failed results with no
     * responses instead of throwing. An ApiException from openConnection is not caught here.
     */
    private ApduSequenceResult runApduScript(ApduScript script) {
        ReaderSession session = null;
        try {
            session = openReaderSession(getAid(), false);
            return ApduSequenceExecutor.execute(session, script);
        } catch (ReaderSessionException ex) {
            return new ApduSequenceResult(
                    Collections.emptyList(),
                    null,
                    ex.getErrorStatus(),
                    ApduSequenceResult.ErrorType.CONNECTION_ERROR
            );
        } catch (SecureElementException ex) {
            return new ApduSequenceResult(
                    Collections.emptyList(),
                    null,
                    ex.getErrorStatus(),
                    ApduSequenceResult.ErrorType.SECURE_ELEMENT_ERROR
            );
        } finally {
            // The session is still null when opening it threw, so nothing is closed in that case.
            if (session != null) {
                session.close();
            }
        }
    }

    private boolean needsRetry(ApduSequenceResult result) {
        return result.getFailureWord() == StatusWord.UNKNOWN && result.getAcknowledgeCode() == null;
    }

    /**
     * Always makes at least one retry. It keeps going while the summed sleep time is at most
     * retryTimeout and the latest result is a failed connection error. With delay 20 and timeout
     * 2000, retriedTime reaches 20, 40 and so on, and the loop stops after it hits 2020, so there
     * are at most 101 retries.
     */
    private ApduSequenceResult retryScript(ApduScript script, ApduSequenceResult firstTryResult) {
        long retriedTime = 0L;
        ApduSequenceResult result = null;
        do {
            try {
                log.debug("Retry apdu sequence, sleeping...");
                Thread.sleep(retryDelay);
                log.debug("Re-sending apdus");
                result = runApduScript(script);
            } catch (InterruptedException e) {
                // Interrupted: stop retrying and keep the results so far
                Thread.currentThread().interrupt();
                // Restores the interrupt flag. If no retry has finished, it returns the first
                // result alone.
                return result == null ? firstTryResult : ApduSequenceResult.merge(firstTryResult, result);
            }
            // Only sleep time is counted; time spent running the script does not shorten the
            // window.
            retriedTime += retryDelay;
        } while (retriedTime <= retryTimeout
                && (result == null || (result.isFailed() && result.isConnectionError()
        ))
                );
        log.debug("Re-sending finished, result OK? " + !result.isFailed());
        // Results of the retries in between are dropped; only the first try and the last retry are
        // merged.
        return ApduSequenceResult.merge(firstTryResult, result);
    }

    @Override
    public SecureElementType getSecureElementType() {
        return connection.getSecureElementType();
    }

    @Override
    public String getProductName() {
        return connection.getSsdDiversificationData();
    }

    @Override
    public String getVendorName() {
        return connection.getIssuerId();
    }

    @Override
    public SecureElementConnection.UninstallResult uninstallAsync(
            AsynchronousUninstallParameters parameters
    ) {
        // Any exception from uninstall is logged and reported as FAILED instead of being thrown.
        try {
            return connection.uninstall(parameters);
        } catch (Exception e) {
            log.error("Uninstall failed", e);
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    /**
     * waitTime starts at timeout and drops by delay after each check that finds the connection
     * busy. With 2000 and 20, the 100th busy check brings it to 0, and the method throws. An
     * interrupted sleep is logged and polling goes on.
     */
    public void openConnection(
            SecureElementConnection connection, int timeout, int delay) {
        long waitTime = timeout;
        do {
            boolean proceed;
            // The check and the open happen inside one block locked on the connection object, so
            // the state cannot change between them for other code that locks the same object.
            synchronized (connection) {
                proceed = !connection.isConnectionOpen();
                if (proceed) {
                    connection.open();
                    return;
                }
            }
            try {
                log.debug("openConnection failed, sleeping...");
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                log.warn("Unable to sleep", e);
            }
            waitTime -= delay;
        } while (waitTime > 0);
        throw new ApiException(
                InternalErrorCode.SDK_BUSY,
                "Failed to open secure element connection"
        );
    }

    public void setRetryParameters(
            int retryDelay,
            int retryTimeout
    ) {
        // The values are not checked, and they apply to the next openConnection call or retry
        // loop.
        this.retryDelay = retryDelay;
        this.retryTimeout = retryTimeout;
    }
}
