package app.belnoren;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

public class BleScannerFactory {

  public BleScanController createScanner(Context context, WorkThread thread, SessionCheck sessionCheck, ReaderSink readerSink, ScanConfiguration configuration) {
    BleScanController scan;

    // Above API 23, ScanWatchdog is used. APIs 21–23 use BluetoothLeScanController, and 18–20 use LegacyBleScanner.
    // Android's Bluetooth LE API starts at 18, so earlier levels throw.
    if (Build.VERSION.SDK_INT > 23) {
      scan = new ScanWatchdog(context, thread, sessionCheck, readerSink, configuration);
    } else if (Build.VERSION.SDK_INT >= 21) {
      scan = new BluetoothLeScanController(context, thread, sessionCheck, readerSink, configuration);
    } else if (Build.VERSION.SDK_INT >= 18) {
      scan = new LegacyBleScanner(context, thread, sessionCheck, readerSink, configuration);
    } else {
      throw new IllegalStateException("Bluetooth LE not supported");
    }

    return scan;
  }

}
