/*
 * Connects the reader-connection interface to the BLE scan service and to the component that
 * handles host card emulation (HCE). Starting and stopping a scan goes to static calls on
 * BleScanService. Listing and opening readers goes through the root opening trigger of the scan
 * configuration it was given.
 */
package app.belnoren;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.util.List;

public class BleReaderController implements ReaderConnectionController {
    private ScanConfiguration scanConfiguration;
    private final Context appContext;

    public BleReaderController(Context context, ScanConfiguration scanConfiguration) {
        this.scanConfiguration = scanConfiguration;
        // Keeps the application context rather than the one passed in, so the controller does not
        // hold a short-lived component alive.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void startScanning() {
        BleScanService.startScanning(appContext);
    }

    @Override
    public void startForegroundScanning(Notification notification) {
        BleScanService.startForegroundScanning(appContext, notification);
    }

    @Override
    public void stopScanning() {
        BleScanService.stopScanning(appContext);
    }

    @Override
    public void enableHce() {
        // HceService is switched on only from KitKat upward; on older releases both HCE methods do
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, HceService.class, true);
        }
    }

    @Override
    public void disableHce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, HceService.class, false);
        }
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    @Override
    public boolean isScanning() {
        // Reports scanning only when the service process is running and the opening trigger has
        // started; either one alone gives false.
        return AndroidComponentUtil.isServiceRunning(appContext, BleScanService.class) &&
                scanConfiguration.getRootOpeningTrigger().isStarted();
    }

    @Override
    public int countReaders() {
        return scanConfiguration.getRootOpeningTrigger().listReaders().size();
    }

    @Override
    public List<Reader> listReaders() {
        return scanConfiguration.getRootOpeningTrigger().listReaders();
    }

    @Override
    public void openReader(Reader reader, OpeningType type) {
        scanConfiguration.getRootOpeningTrigger().openReader(reader, type);
    }
}
