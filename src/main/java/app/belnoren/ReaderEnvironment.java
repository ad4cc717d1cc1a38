/*
 * Groups the shared dependencies a reader component needs behind one lookup: the connection
 * listener, the MobileKeys instance, the scan configuration and the work thread.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

public interface ReaderEnvironment {
    ReaderConnectionListener getReaderConnectionListener();

    MobileKeys getMobileKeys();

    ScanConfiguration getScanConfiguration();

    WorkThread getWorkThread();
}
