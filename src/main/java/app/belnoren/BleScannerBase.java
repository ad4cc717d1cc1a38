/*
 * Abstract BLE scanner that callers start with an Android context and a reader environment, then
 * stop.
 */
package app.belnoren;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleScanner;

public abstract class BleScannerBase implements BleScanner {


  /**
   * Start BLE scanning
   */
  public abstract void start(Context context, ReaderEnvironment environment);

  /**
   * Stop BLE scanning
   */
  public abstract void stop();


}
