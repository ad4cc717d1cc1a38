/*
 * Wraps a SecureElementConnection as a ReaderSession. The constructor selects the applet by its
 * AID before the session can be used, process passes each command straight to the connection, and
 * the open flag makes close act only once.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A reader's session on an applet of the secure element: selects the applet, passes each APDU
 * on, and closes the connection with the session.
 */
public class SecureElementReaderSession implements ReaderSession {
    private final SecureElementConnection connection;
    private boolean open = true;

    public SecureElementReaderSession(SecureElementConnection connection, byte[] aid, boolean destructive) throws IOException {
        this.connection = connection;
        // Selecting in the constructor means a failed select throws IOException before any session
        // exists, so no session is left to close.
        connection.select(aid, destructive);
    }

    @Override
    public ApduResult process(ApduCommand command) {
        try {
            return connection.send(command);
        } catch (IOException e) {
            throw new ReaderSessionException("Failed to send APDU to the secure element", e);
        }
    }

    @Override
    public void close() {
        // Repeated close calls do nothing after the first.
        if (open) {
            open = false;
            connection.close();
        }
    }

    @Override
    public boolean isSessionOpen() {
        // Reports closed if the connection dropped on its own, even when close was never called.
        return open && connection.isConnectionOpen();
    }
}
