/*
 * Android service that, on creation, checks that the Mobile Keys SDK is initialized and that the
 * device supports BLE, then starts a scanner on its own looper work thread; destruction stops the
 * scanner and quits the thread. It is also the ReaderEnvironment handed to the scanner, supplying
 * the work thread, the scan configuration from the SDK's reader connection controller, and the
 * MobileKeys instance. Binding is refused.
 */
package app.belnoren;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.LooperThread;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android Service running the BLE scanner.
 */
public abstract class BleService extends Service implements ReaderEnvironment {
  private static final Logger LOG = LoggerFactory.getLogger(BleService.class);

  private BleScannerBase bleScanner;
  private WorkThread workThread;


  @Override
  public void onCreate() {
    super.onCreate();
    LOG.info("Service created");

    if (!MobileKeysApi.getInstance().isInitialized()) {
      LOG.warn("Mobile Keys SDK not initialized. Bluetooth LE service unable to operate and is shutting down");
      stopSelf();
      return;
    }


    if (!BleSupportHelper.supportsBle(this)) {
      LOG.warn("No bluetooth LE detected, stopping BLE service");
      stopSelf();
      return;
    }

    // Without BLE permission the service stays alive but creates neither the work thread nor the
    // scanner, so getWorkThread returns null and onDestroy skips both cleanups.
    if (!BleSupportHelper.hasBlePermission(this)) {
      LOG.warn("Bluetooth LE permission denied, starting service without initiating BLE");
      return;
    }

    // The work thread must exist before start, because this service is passed as the environment
    // whose getWorkThread hands it out.
    this.workThread = LooperThread.createAndStart();

    bleScanner = createScanner();
    bleScanner.start(this, this);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LOG.info("Service destroyed");

    if (bleScanner != null) {
      bleScanner.stop();
    }
    bleScanner = null;

    if (workThread != null) {
      workThread.quit();
    }
    workThread = null;
  }

  @Override
  public ScanConfiguration getScanConfiguration() {
    return getConnectionController().getScanConfiguration();
  }

  @Override
  public WorkThread getWorkThread() {
    return workThread;
  }

  public ReaderConnectionController getConnectionController() {
    return MobileKeysApi.getInstance().getReaderConnectionController();
  }

  @Override
  public IBinder onBind(Intent intent) {
    LOG.error("Binding to this service is disallowed");
    return null;
  }

  /**
   * Returns null instead of propagating when the SDK throws IllegalStateException, so callers must
   * handle a null MobileKeys.
   */
  @Override
  public MobileKeys getMobileKeys() {
    try {
      return MobileKeysApi.getInstance().getMobileKeys();
    } catch (IllegalStateException e) {
      LOG.error("getMobileKeysApi()", e);
      return null;
    }
  }

  public BleScannerBase createScanner() {
    return new BleOpeningService(new BleScannerFactory());
  }

}
