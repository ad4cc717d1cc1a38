package app.belnoren;

/**
 * Takes what a scan finds and when it starts and stops.
 */
public interface ReaderSink {
    void onScanResult(PooledScanRecord result);

    void onScanStarted();

    void onScanStopped();
}
