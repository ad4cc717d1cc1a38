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
public class BleScanner2 extends BleScanController implements ScreenStateReceiver.Listener
{
    private final static Logger LOG3 = LoggerFactory.getLogger(BleScanner2.class);

    private final BluetoothAdapter.LeScanCallback scanCallback3;
    private final ScreenStateReceiver scanGuard;

    public BleScanner2(Context context, WorkThread workThread, ReadyCheck processController, ReaderSink resultProcessor,
            ScanConfiguration conf) {
        super(context, workThread, processController, resultProcessor, conf);
        scanCallback3 = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                forwardScanResult(BleScanner2.this, device, rssi, scanRecord);
            }
        };
        scanGuard = new ScreenStateReceiver(this, context);
    }

    @Override
    public void onProtocolStarted() {
        super.onProtocolStarted();
        scanGuard.unregister();
        scanGuard.register();
    }

    @Override
    public void onScreenOn() {
        onTimeoutChanged(0L);
    }

    @Override
    public void onScreenOff() {
        onProtocolStopped();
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
        return isBleEnabled() && isScreenOn2() && !isActive()
                && !readyCheck.isReady();
    }

    private void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        final UUID currentBeamRiderServiceUuid = VendorDataRegistry.parseServiceUuid(scanRecord);

        for (final UuidPair service : scanConfiguration.lockServiceCodeUuids().values()) {
            if (service.getServiceUuid().equals(currentBeamRiderServiceUuid)) {

                workThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final ScanResult2 scanped = ScanResult2.obtain(device.getAddress(), rssi, scanRecord,
                                    System.currentTimeMillis());
                            onScanResult2(scanped);
                            scanped.recycle();
                        } catch (final SecurityException e) {
                            getLogger2().warn("Failed to handle scan result: exception {}", e.getMessage());
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean stopScanning() {
        if (scanCallback3 != null) {
            try {
                final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(scanCallback3);
                } else {
                    LOG3.debug("Getting the BluetoothAdapter instance failed");
                }
            } catch (final Exception e) {
                LOG3.warn("Error trying to stop scanning", e);
            }
        }
        return true;
    }

    @Override
    public boolean startScanning() throws SecurityException {
        try {
            final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            return bluetoothAdapter.startLeScan(scanCallback3);
        } catch (final SecurityException e) {
            LOG3.warn("Failed to start scanning", e.getMessage());
            return false;
        }
    }

    // Check for screen on.
    public boolean isScreenOn2() {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            return true;
        } else {
            LOG3.warn("Screen is off, do not start scan");
            return false;
        }
    }

    public static void forwardScanResult(BleScanner2 bleScanner2, final BluetoothDevice device, final int rssi,
            final byte[] scanRecord) {
        bleScanner2.handleScanResult(device, rssi, scanRecord);
    }

    public static Logger getLogger2() {
        return LOG3;
    }
}
