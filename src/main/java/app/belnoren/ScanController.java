package app.belnoren;

/**
 * Runs the BLE scan: it watches the Bluetooth state from onStart, starts a scan after a delay,
 * stops it, and restarts it.
 */
public interface ScanController {

    void onStart();

    void stopScan();

    void scheduleScan(long delayMs);

    void restartScan();

    boolean isScanning();

    void onReset();

    void onClose();

}
