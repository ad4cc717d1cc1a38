package app.belnoren;

/**
 * The failures that the SDK reports as events.
 */
public final class ErrorDetails {
    private ErrorDetails() {
    }

    public enum ErrorCode {
        CORRUPT_ENCRYPTION_KEY
    }
}
