package app.belnoren;

/**
 * The reader's messages broke the fragment protocol.
 */
public class ProtocolException extends BleException {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, boolean retryable) {
        super(message, retryable);
    }
}
