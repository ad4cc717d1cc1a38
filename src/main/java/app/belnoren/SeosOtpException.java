package app.belnoren;

/**
 * A one-time password could not be read from the key.
 */
public class SeosOtpException extends RuntimeException {
    public SeosOtpException(String message) {
        super(message);
    }
}
