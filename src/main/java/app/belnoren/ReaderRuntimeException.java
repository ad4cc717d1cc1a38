/*
 * RuntimeException carrying a flag that tells whether the error is recoverable; the message-only
 * constructor sets it true.
 */
package app.belnoren;

public class ReaderRuntimeException extends RuntimeException {
    private final boolean recoverable;

    public ReaderRuntimeException(String message) {
        this(message, true);
    }

    public ReaderRuntimeException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return this.recoverable;
    }

}
