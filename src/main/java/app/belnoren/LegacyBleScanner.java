/*
 * Scans for BLE readers with the older BluetoothAdapter.startLeScan API and ties scanning to the
 * screen state. Every advertisement that reaches the LeScanCallback passes through
 * forwardScanResult to handleScanResult. That method reads the advertised service UUID and, for
 * each configured lock service UUID that matches, posts a job to the work thread. The job wraps
 * the data in a pooled record, passes it to onScanRecord and recycles it. A ScreenStateReceiver
 * registered in onStart schedules a scan when the screen turns on and stops scanning when it turns
 * off. onReset and onClose unregister the receiver before handing on to the base class.
 */
package app.belnoren;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.PowerManager;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(18)
public class LegacyBleScanner extends BleScanController implements ScreenStateReceiver.Listener
{
    private final static Logger LOG = LoggerFactory.getLogger(LegacyBleScanner.class);

    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private final ScreenStateReceiver scanGuard;

    public LegacyBleScanner(Context context, WorkThread workThread, SessionCheck sessionCheck, ReaderSink readerSink,
            ScanConfiguration configuration) {
        super(context, workThread, sessionCheck, readerSink, configuration);
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                forwardScanResult(LegacyBleScanner.this, device, rssi, scanRecord);
            }
        };
        scanGuard = new ScreenStateReceiver(this, context);
    }

    @Override
    public void onStart() {
        super.onStart();
        scanGuard.unregister();
        scanGuard.register();
    }

    @Override
    public void onScreenOn() {
        // A zero delay asks for a scan straight away when the screen turns on.
        scheduleScan(0L);
    }

    @Override
    public void onScreenOff() {
        stopScan();
    }

    @Override
    public void onReset() {
        scanGuard.unregister();
        super.onReset();
    }

    @Override
    public void onClose() {
        scanGuard.unregister();
        super.onClose();
    }

    @Override
    public boolean canStartScan() {
        // All four must hold, so no scan starts while the screen is off, while a scan already runs
        // or while a session is open. The screen check, and its warning, only runs when BLE is
        // enabled.
        return isBleEnabled() && isScreenOn() && !isScanning()
                && !sessionCheck.isSessionOpen();
    }

    private void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        final UUID currentBeamRiderServiceUuid = VendorDataRegistry.parseServiceUuid(scanRecord);

        // Every configured pair is checked, so if two pairs share the advertised UUID, the same
        // record is posted and handled twice.
        for (final UuidPair service : scanConfiguration.lockServiceCodeUuids().values()) {
            if (service.getServiceUuid().equals(currentBeamRiderServiceUuid)) {

                workThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pooled record copies scanRecord and is recycled right after
                            // onScanRecord returns, so onScanRecord must not keep a reference to
                            // it. A SecurityException is only logged, and the job ends.
                            final PooledScanRecord record = PooledScanRecord.obtain(device.getAddress(), rssi, scanRecord,
                                    System.currentTimeMillis());
                            onScanRecord(record);
                            record.recycle();
                        } catch (final SecurityException e) {
                            getLog().warn("Failed to handle scan result: exception {}", e.getMessage());
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean stopScanning() {
        if (leScanCallback != null) {
            try {
                final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    LOG.debug("Getting the BluetoothAdapter instance failed");
                }
            } catch (final Exception e) {
                LOG.warn("Error trying to stop scanning", e);
            }
        }
        return true;
    }

    @Override
    public boolean startScanning() throws SecurityException {
        try {
            final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            // The result of startLeScan says whether the scan began. A SecurityException, such as
            // one caused by a missing Bluetooth permission, yields false instead of propagating.
            return bluetoothAdapter.startLeScan(leScanCallback);
        } catch (final SecurityException e) {
            LOG.warn("Failed to start scanning", e.getMessage());
            return false;
        }
    }

    // Check for screen on.
    public boolean isScreenOn() {
        // The warning is written on each false answer, which means on each canStartScan check made
        // with BLE on and the screen off.
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            return true;
        } else {
            LOG.warn("Screen is off, do not start scan");
            return false;
        }
    }

    /**
     * Static bridge that lets the anonymous callback reach the private handler.
     */
    public static void forwardScanResult(LegacyBleScanner scanner, final BluetoothDevice device, final int rssi,
            final byte[] scanRecord) {
        scanner.handleScanResult(device, rssi, scanRecord);
    }

    public static Logger getLog() {
        return LOG;
    }
}
