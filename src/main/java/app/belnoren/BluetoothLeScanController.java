/*
 * Runs Android LE scanning, filtered to the service UUIDs in the scan configuration. Each result
 * becomes a pooled scan record that is posted to the work thread and passed to onScanRecord. The
 * scan mode comes from the configured strategy and the readersInRange flag. Both range callbacks
 * change that flag and call restartScan, so the mode is worked out again on the next start.
 * Reported RSSI values are raised by an offset looked up in a static threshold table. A scan
 * failure also calls restartScan.
 */
package app.belnoren;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLeScanController extends BleScanController implements ReaderRangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothLeScanController.class);
    // RSSI thresholds mapped to an offset added to the measured RSSI
    private static final NavigableMap<Integer, Integer> RSSI_TO_LEVEL = new TreeMap<Integer, Integer>();

    private ScanCallback scanCallback;
    private boolean readersInRange = false;
    private int scanMode;

    public BluetoothLeScanController(Context context, WorkThread workThread, SessionCheck sessionCheck,
                       ReaderSink sink, ScanConfiguration configuration) {
        super(context, workThread, sessionCheck, sink, configuration);
    }

    /**
     * lowerEntry picks the highest key strictly below rssi. So -50 gives key -52 and offset 7, -43
     * gives key -46 and offset 9, -40 gives 10, and -70 or weaker gives 0 through the
     * Integer.MIN_VALUE key.
     */
    public static int rssiToLevel(int rssi) {
        NavigableMap.Entry<Integer, Integer> levelEntry = RSSI_TO_LEVEL.lowerEntry(rssi);
        return levelEntry.getValue();
    }

    @Override
    public boolean canStartScan() {
        // A new scan needs Bluetooth on, no scan already running and no open session.
        return isBleEnabled() && !isScanning() && !sessionCheck.isSessionOpen();
    }

    @Override
    public boolean stopScanning() throws SecurityException {
        LOG.debug("doStopScan()");
        // With no stored callback there is nothing to stop; the method returns true whether or not
        // a scan was stopped.
        if (scanCallback != null) {
            BluetoothLeScanner scanner = requireScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                // The callback is cleared only after a scanner has been reached, so if getting the
                // scanner fails, a later stop can still pass the same callback.
                scanCallback = null;
            } else {
                LOG.warn("Getting the BluetoothLeScanner instance failed");
            }
        }
        return true;
    }

    @Override
    public boolean startScanning() {
        try {
            // The resolved mode is stored so getScanMode reports the mode actually in use.
            scanMode = resolveScanMode(readersInRange);
            BluetoothLeScanner scanner = getBluetoothLeScanner();

            if (scanner != null) {
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                Map<?, UuidPair> serviceCodes = scanConfiguration.lockServiceCodeUuids();
                LOG.debug("Starting with service codes {} in mode {}", serviceCodes.keySet(), scanMode);

                // One filter per service UUID, so only advertisements carrying one of the
                // configured service UUIDs are reported.
                for (UuidPair pair : serviceCodes.values()) {
                    filters.add(new ScanFilter.Builder()
                            .setServiceUuid(ParcelUuid.fromString(pair.getServiceUuid().toString()))
                            .build());
                }

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(scanMode)
                        .build();

                // The same callback instance must later be passed to stopScan, so it is kept in
                // the field.
                scanCallback = new BleScanCallback();
                scanner.startScan(filters, settings, scanCallback);
                return true;
            }
        } catch (SecurityException e) {
            LOG.warn("Failed to start scanning, {}", e.getMessage());
        } catch (RuntimeException e) {
            LOG.warn("Failed to start scanning, {}", e.getMessage());
        }
        // Reached when no scanner is available or starting threw, so callers see false in both
        // cases.
        return false;
    }

    @Override
    public void onNoReadersInRange() {
        LOG.debug("Readers in range, adjusting scan mode");
        // Clearing the flag lets restartScan pick low-power mode when the configuration optimizes
        // for power.
        readersInRange = false;
        restartScan();
    }

    /**
     * Marks readers as in range before calling restartScan, so the next start picks the
     * matching scan mode.
     */
    @Override
    public void onReadersInRange() {
        LOG.debug("Readers in range, adjusting scan mode");
        readersInRange = true;
        restartScan();
    }

    public boolean isReadersInRange() {
        return readersInRange;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BluetoothLeScanner getBluetoothLeScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    public int getScanMode() {
        return scanMode;
    }

    public BluetoothLeScanner requireScanner() {
        return getBluetoothAdapter().getBluetoothLeScanner();
    }

    /**
     * Example: with OPTIMIZE_POWER_CONSUMPTION, readers in range gives BALANCED and none gives
     * LOW_POWER. OPTIMIZE_PERFORMANCE always gives LOW_LATENCY, whatever the range, and any other
     * setting gives BALANCED.
     */
    private int resolveScanMode(boolean readersInRange) {
        switch (scanConfiguration.scanMode()) {
            case OPTIMIZE_POWER_CONSUMPTION:
                return readersInRange
                        ? ScanSettings.SCAN_MODE_BALANCED
                        : ScanSettings.SCAN_MODE_LOW_POWER;
            case OPTIMIZE_PERFORMANCE:
                return ScanSettings.SCAN_MODE_LOW_LATENCY;
            default:
                return ScanSettings.SCAN_MODE_BALANCED;
        }
    }

    /**
     * Moves each result onto the work thread, so record handling does not run on the thread that
     * delivers the callback.
     */
    private class BleScanCallback extends ScanCallback {
        private BleScanCallback() {
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            class ScanResultTask implements Runnable {
                @Override
                public void run() {
                    try {
                        BluetoothDevice device = result.getDevice();
                        // Holds the table offset, not a level: a raw RSSI of -50 gives offset 7,
                        // and the record stores -43.
                        int rssi = rssiToLevel(result.getRssi());
                        // The pooled result is recycled as soon as onScanRecord returns. Handlers
                        // must copy anything they need rather than keep the object.
                        PooledScanRecord record = PooledScanRecord.obtain(device.getAddress(),
                                result.getRssi() + rssi,
                                result.getScanRecord().getBytes(), System.currentTimeMillis());
                        onScanRecord(record);
                        record.recycle();
                    } catch (SecurityException e) {
                        getLog().warn("Failed to handle scan result: exception {}", e.getMessage());
                    }
                }
            }
            ScanResultTask task = new ScanResultTask();
            workThread.post(task);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {
            getLog().debug("Processing {} batched scan results", scanResults.size());

            // Each batched result gets its own task, handled the same way as a single result.
            for (final ScanResult result : scanResults) {
                class BatchResultTask implements Runnable {
                    @Override
                    public void run() {
                        try {
                            PooledScanRecord record = PooledScanRecord.obtain(
                                    result.getDevice().getAddress(), result.getRssi() + rssiToLevel(result.getRssi()),
                                    result.getScanRecord().getBytes(), System.currentTimeMillis());
                            onScanRecord(record);
                            record.recycle();
                        } catch (SecurityException e) {
                            getLog().warn("Failed to handle scan result: exception {}", e.getMessage());
                        }
                    }
                }

                BatchResultTask task = new BatchResultTask();
                workThread.post(task);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            getLog().error("Failed to start BLE scanning, error code: {}", errorCode);
            // The error is only logged and the scan restarted through the base class; the error
            // code does not change what happens.
            restartScan();
        }
    }

    static {
        // Thresholds run every 3 dBm from -43 down to -70, with offsets from 10 down to 1;
        // anything weaker falls to the Integer.MIN_VALUE entry with offset 0.
        RSSI_TO_LEVEL.put(-43, 10);
        RSSI_TO_LEVEL.put(-46, 9);
        RSSI_TO_LEVEL.put(-49, 8);
        RSSI_TO_LEVEL.put(-52, 7);
        RSSI_TO_LEVEL.put(-55, 6);
        RSSI_TO_LEVEL.put(-58, 5);
        RSSI_TO_LEVEL.put(-61, 4);
        RSSI_TO_LEVEL.put(-64, 3);
        RSSI_TO_LEVEL.put(-67, 2);
        RSSI_TO_LEVEL.put(-70, 1);
        RSSI_TO_LEVEL.put(Integer.MIN_VALUE, 0);
    }


    /**
     * Static so the local task classes inside the callback can log through the outer class's
     * logger.
     */
    public static Logger getLog()
    {
        return LOG;
    }
}
