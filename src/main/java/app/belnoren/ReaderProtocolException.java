package app.belnoren;

/**
 * The exchange with the reader broke its timing rules.
 */
public class ReaderProtocolException extends ProtocolException {
    public ReaderProtocolException(String message) {
        super(message);
    }

    public ReaderProtocolException(String message, boolean retryable) {
        super(message, retryable);
    }
}
