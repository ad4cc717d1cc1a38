package app.belnoren;

/**
 * Notified when the transport starts and again when it stops.
 */
public interface TransportCallback {

    void onStarted();

    void onStopped();

}
