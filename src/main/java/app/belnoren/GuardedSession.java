/*
 * Wraps a secure element session so that each command, re-select and selection query first checks
 * that both this wrapper and the wrapped session are open. If either is closed, the call throws an
 * ApiException with API_SESSION_CLOSED. Closing works once: the first close() shuts the delegate
 * and then the connection, and later calls do nothing.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session decorator which closes secure element connection when the session is closed.
 */
public class GuardedSession implements Session, SessionBase {

    private static final Logger LOG = LoggerFactory.getLogger(GuardedSession.class);

    private final SecureElementConnection connection;

    private final Session delegate;

    /**
     * Set true by the constructor and cleared only by close(). Nothing sets it back, so a closed
     * wrapper stays closed even if the delegate still reports open.
     */
    private boolean open;

    public GuardedSession(SecureElementConnection connection, Session delegate) {
        this.connection = connection;
        this.delegate = delegate;
        open = true;
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        checkOpen();
        return delegate.execute(command);
    }

    @Override
    public void reSelect(SessionParameters params) throws SessionException {
        checkOpen();
        delegate.reSelect(params);
    }

    @Override
    public SelectionResult selectionResult() {
        checkOpen();
        return delegate.selectionResult();
    }

    @Override
    public void close() {
        // The flag makes close idempotent. It is cleared before either resource is closed, so a
        // repeated call skips both the delegate and the connection.
        if (open) {
            open = false;
            delegate.close();
            connection.close();
        }
    }

    @Override
    public boolean isOpen() {
        return isSessionOpen();
    }

    @Override
    public boolean isSessionOpen() {
        // Both conditions must hold. If the delegate closes on its own, the wrapper reports closed
        // and checkOpen rejects later calls, even though close() was never called here.
        return open && delegate.isOpen();
    }

    private void checkOpen() {
        if (!isSessionOpen()) {
            LOG.warn("Verify session inactive: Secure element session is not open, throwing API exception");
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }
}
