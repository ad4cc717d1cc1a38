package app.belnoren;

/**
 * Whether a reader session is open, held by BleScanController as sessionCheck; no scan starts
 * while one is.
 */
public interface SessionCheck {
    boolean isSessionOpen();
}
