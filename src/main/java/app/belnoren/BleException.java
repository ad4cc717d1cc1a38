package app.belnoren;

/**
 * A BLE session with a reader failed; retryable when a new connection may succeed.
 */
public class BleException extends RuntimeException {
    private final boolean retryable;

    public BleException(String message) {
        this(message, false);
    }

    public BleException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
