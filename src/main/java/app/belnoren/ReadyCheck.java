package app.belnoren;

/**
 * Yes/no readiness query, held by BleScanController as readyCheck.
 */
public interface ReadyCheck {
    boolean isReady();
}
