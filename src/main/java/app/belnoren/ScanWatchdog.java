/*
 * Scan controller that adds a watchdog Pulse on the given WorkThread to BluetoothLeScanController.
 * startScanning() schedules the pulse before starting the scan, and stopScanning() and onClose()
 * cancel it before delegating. When the pulse fires while a scan is still running but no readers
 * are in range, the scan is restarted.
 */
package app.belnoren;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.Pulse;
import com.assaabloy.mobilekeys.api.concurrency.PulseCallback;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.N)
public class ScanWatchdog extends BluetoothLeScanController implements PulseCallback<Object> {

	private static final Logger logger = LoggerFactory.getLogger(ScanWatchdog.class);

	/**
	 * Delay handed to the Pulse, in milliseconds: 60000 ms is one minute.
	 */
	public static final int SCAN_TIMEOUT_MS = 60000;
	private final Pulse<Object> pulse;

	public ScanWatchdog(Context context, WorkThread thread, SessionCheck sessionCheck, ReaderSink readerSink, ScanConfiguration configuration) {
		super(context, thread, sessionCheck, readerSink, configuration);
		this.pulse = new Pulse(thread, this, SCAN_TIMEOUT_MS);
	}

	@Override
	public void onClose() {
		this.pulse.cancel();
		super.onClose();
	}

	@Override
	public boolean stopScanning() throws SecurityException {
		this.pulse.cancel();
		return super.stopScanning();
	}

	@Override
	public boolean startScanning() {
		this.pulse.schedule();
		return super.startScanning();
	}

	@Override
	public void onPulsation(Object pulseData) {
		logger.debug("onPulsation()");
		// A scan that has found readers is left running, and a stopped scan is not restarted.
		if(!this.isReadersInRange() && this.isScanning()) {
			logger.debug("restart scanning");
			this.restartScan();
		}
	}
}
