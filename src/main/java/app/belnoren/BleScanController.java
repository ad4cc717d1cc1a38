/*
 * Drives BLE scanning through a work thread: starting and stopping run as queued StartScanTask and
 * StopScanTask runnables, while subclasses supply the actual scan calls and the pre-check.
 * Bluetooth on and off events from the state receiver schedule a scan or queue a stop. Call
 * onStart to register that receiver before relying on these events; onReset and onClose unregister
 * it. Scan records and start and stop events are passed on to the ReaderSink.
 */
package app.belnoren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleScanController implements ScanController, BluetoothStateChangeReceiver.BluetoothStateChangedListener {
    /**
     * Base retry delay in milliseconds, used by restartScan, after Bluetooth is enabled and after
     * a failed start.
     */
    public static final long RETRY_DELAY_MS = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(BleScanController.class);

    public final WorkThread workThread;
    public final SessionCheck sessionCheck;
    public final ScanConfiguration scanConfiguration;
    public final Context context;
    public final Runnable startScanTask;
    public final Runnable stopScanTask;
    private final BluetoothStateChangeReceiver stateReceiver;
    /**
     * Holds the result of the last startScanning call; it becomes false only through StopScanTask
     * or a failed start.
     */
    private boolean scanning = false;
    private final ReaderSink scanCallback;

    public BleScanController(Context context, WorkThread workThread,
                             SessionCheck sessionCheck, ReaderSink scanCallback, ScanConfiguration scanConfiguration) {
        this.context = context;
        this.workThread = workThread;
        this.sessionCheck = sessionCheck;
        this.scanConfiguration = scanConfiguration;
        this.scanCallback = scanCallback;
        this.startScanTask = new StartScanTask();
        this.stopScanTask = new StopScanTask();

        this.stateReceiver = new BluetoothStateChangeReceiver(this, context);
    }

    @Override
    public void onStart() {
        this.stateReceiver.register();
    }

    @Override
    public final void stopScan() {
        // Drops any pending start first, so a scan queued with a delay cannot run after this stop
        // request.
        this.workThread.removeCallbacks(this.startScanTask);
        this.workThread.replaceInFrontOfQueue(this.stopScanTask);
    }


    @Override
    public final void scheduleScan(final long delayMs) {
        this.workThread.replace(startScanTask, delayMs);
    }

    @Override
    public boolean isScanning() {
        return this.scanning;
    }

    @Override
    public void onReset() {
        this.stateReceiver.unRegister();
    }


    @Override
    public void onClose() {
        this.stateReceiver.unRegister();
        // Calls stopScanning directly on the calling thread rather than queueing StopScanTask, so
        // the scanning flag and onScanStopped are not updated here.
        stopScanning();
    }

    @Override
    public void restartScan() {
        // The stop is put in front of the queue before the start is rescheduled 1000 ms later, so
        // the old scan ends before the new one begins.
        this.stopScan();
        this.scheduleScan(BleScanController.RETRY_DELAY_MS);
    }


    /**
     * Start scanning for BLE devices
     *
     * @return true if scanning started successfully
     */
    public abstract boolean startScanning();

    /**
     * Stop scanning for BLE devices
     *
     * @return true if scanning indeed stopped
     */
    public abstract boolean stopScanning();

    /**
     * Pre-check for starting scan.
     *
     * @return true if start scan should be made, false otherwise
     */
    public abstract boolean canStartScan();

    public void onScanRecord(PooledScanRecord result) {
        scanCallback.onScanResult(result);
    }

    public boolean isBleEnabled() {
        return BleSupportHelper.isBleEnabled(this.context);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Casts the system Bluetooth service to BluetoothManager to reach the adapter.
        BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bleManager.getAdapter();
    }

    @Override
    public void onBluetoothEnabled() {
        LOG.debug("Bluetooth enabled");
        scheduleScan(RETRY_DELAY_MS);
    }

    @Override
    public void onBluetoothDisabled() {
        LOG.info("Bluetooth disabled");
        this.stopScan();
    }


    /**
     * Scanning task.
     */
    private final class StartScanTask implements Runnable {

        @Override
        public void run() {
            // If canStartScan returns false, scanning keeps its previous value, so a scan already
            // running reports onScanStarted again instead of retrying.
            if (canStartScan()) {
                LOG.debug("BLE scan start");
                scanning = startScanning();
            }
            if (scanning) {
                scanCallback.onScanStarted();
            } else if (!BleSupportHelper.hasBlePermission(context)) {
                LOG.warn("Insufficient BLE permissions, scheduling re-try!");
                scheduleScan(10 * RETRY_DELAY_MS);
            } else {
                LOG.trace("Starting BLE scan failed, scheduling re-try!");
                scheduleScan(RETRY_DELAY_MS);
            }

        }
    }

    private final class StopScanTask implements Runnable {

        @Override
        public void run() {
            // Exceptions from stopScanning are logged and swallowed so the flag is still cleared
            // and onScanStopped still reported.
            try {
                stopScanning();
            } catch (Exception e) {
                LOG.error("Failed to stop BLE scan", e);
            }
            scanning = false;
            scanCallback.onScanStopped();
        }
    }
}
