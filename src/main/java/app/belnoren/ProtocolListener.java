package app.belnoren;

/**
 * Callbacks for protocol start, stop, timeout changes and a lost connection.
 */
public interface ProtocolListener {

    void onProtocolStarted();

    void onProtocolStopped();

    void onTimeoutChanged(long timeoutMs);

    void onConnectionLost();

    boolean isActive();

    void onReset();

    void onClose();

}
