package app.belnoren;

/**
 * Takes what a scan finds and when it starts and stops.
 */
public interface ReaderSink {
    void onScanResult(ScanResult2 result);

    void onScanStarted();

    void onScanStopped();
}
