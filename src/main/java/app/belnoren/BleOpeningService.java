/*
 * Runs the Bluetooth side of opening a reader, with most of its state changes done on the work
 * thread taken from the environment. start() posts setup that wires a scan configuration, a
 * ReaderScanner and a controller from the factory, then schedules the first scan. Scan results go
 * to the scanner, and an OPEN action it returns, or an explicit open() call, stops scanning and
 * builds a ReaderBleSession on the reader. While a session is open, open() and connectToReader
 * report BUSY, and scan results are still fed to the scanner but not acted on. When the session's
 * result arrives, the listener, the scanner and the event reporter are told, and a new scan is
 * scheduled RETRY_DELAY_MS later; stop() tears everything down inside the runnable given to the
 * work thread's quit.
 */
package app.belnoren;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import java.util.List;

import uuuuuu.ReaderBleSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BLE opening service. Feeds scan results to a {@link ReaderScanner}, opens a
 * {@link SessionControl} session on a reader when asked to, and reports the
 * outcome to the {@code ReaderConnectionListener}.
 *
 * <p>Most state changes are posted to the {@link WorkThread}.
 */
public class BleOpeningService extends BleScannerBase
        implements ReaderSink, OpeningResultListener, SessionCheck, ListenerSlot.Callback {

    private static final Logger LOG = LoggerFactory.getLogger(BleOpeningService.class);

    /**
     * Delay before the next scan starts after an opening has finished or
     * failed to start.
     */
    public static final long RETRY_DELAY_MS = 1500;

    /**
     * Supplies the scan controller during start's setup through its createScanner; the static
     * getSessionFactory exposes it.
     */
    private final BleScannerFactory sessionFactory;

    /**
     * These three are assigned on the calling thread in start(), before anything is posted, so
     * open(), scheduleScan() and stop() can use the work thread as soon as start() returns.
     */
    private WorkThread workThread;
    private Context appContext;
    /**
     * Nulled by stop's cleanup; getReaderConnectionListener, getMobileKeysImpl and connectToReader
     * dereference it, so they need start() to have run and stop's cleanup not yet.
     */
    private ReaderEnvironment environment;

    private ReaderScanner scanner;
    private BleScanController controller;
    private ReaderEventReporter eventReporter;
    /**
     * Stays set after a session finishes until the next connect or stop; isSessionOpen therefore
     * also asks the session whether it is still open.
     */
    private SessionControl session;
    /** Time at which the last scan was started; passed to the event reporter. */
    private long scanStartTime;
    /**
     * Taken from the environment during setup, with this service registered as its listener until
     * stop; the same object goes to the scanner, the controller and each session.
     */
    private ScanConfiguration scanConfiguration;
    /**
     * Copied from the environment during setup and used for opened, failed and BUSY reports;
     * onOpeningResult and getReaderConnectionListener ask the environment instead, so the two
     * differ once setReaderListener replaces this field.
     */
    private ReaderConnectionListener readerListener;

    public BleOpeningService(BleScannerFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void onEvent() {
        // With no session open, the controller is told the connection was lost.
        if (!this.isSessionOpen()) {
            LOG.debug("onConfigurationChanged()");
            this.controller.restartScan();
        }
    }

    @Override
    public void onOpeningResult(final OpeningResult report, final BleSession event) {
        LOG.info("sessionClosed: {}, report: {},", report, event);
        this.environment.getReaderConnectionListener().onReaderConnectionClosed(event.getTrigger().reader(), report);
        this.scanner.onSessionFinished(report.getOpeningStatus(), event.getTrigger());
        this.eventReporter.reportOpening(this.getMobileKeysImpl(), report.getOpeningStatus(), event, this.scanStartTime);
        this.scheduleScan(RETRY_DELAY_MS);
    }

    /**
     * Hand a scan result to the {@link ReaderScanner} and, if it says
     * "open", kick off the connection. Ignores the result if a session is
     * already open.
     */
    @Override
    public void onScanResult(final PooledScanRecord result) {
        // Null before start's posted setup has run and after stop's cleanup, so results arriving
        // then are dropped.
        if (this.scanner != null) {
            // The scanner is consulted before the session check, so it receives every result,
            // including those that arrive while a session is open; only acting on an OPEN action
            // is skipped.
            OpeningTriggerAction triggerAction = this.scanner.onScanResult(result);
            if (!this.isSessionOpen()) {
                if (triggerAction.action() == OpeningTriggerAction.OpeningAction.OPEN) {
                    this.connectToReader(triggerAction);
                }
            } else {
                LOG.debug("There is already a session open ignoring scan result");
            }
        }
    }

    @Override
    public void onScanStarted() {
        // The state event is dispatched on the EventBus instance for the application context
        // before the scanner is started; onScanStopped follows the same order.
        EventBus.getInstance(this.appContext).dispatch(ScanStateEvent.scanningStarted(), ScanStateEvent.class);
        this.scanner.start();
    }

    @Override
    public void onScanStopped() {
        EventBus.getInstance(this.appContext).dispatch(ScanStateEvent.scanningStopped(), ScanStateEvent.class);
        this.scanner.stop();
    }

    @Override
    public boolean isSessionOpen() {
        // A finished session left in the field counts as closed, so it does not block the next
        // connection.
        return this.session != null && this.session.isOpen();
    }

    @Override
    public final void start(final Context context, final ReaderEnvironment callback) {
        this.appContext = context.getApplicationContext();
        this.environment = callback;
        this.workThread = callback.getWorkThread();

        // Everything must happen on the work thread
        this.workThread.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("Setup BLE scanning");
                BleOpeningService.this.readerListener = callback.getReaderConnectionListener();

                BleOpeningService.this.scanConfiguration = callback.getScanConfiguration();
                BleOpeningService.this.scanConfiguration.setListener(BleOpeningService.this);

                // The scanner is created before the controller because it is attached to this sink
                // and, below, given the controller as a range listener.
                BleOpeningService.this.scanner = BleOpeningService.this.createScanner(BleOpeningService.this.scanConfiguration, BleOpeningService.this.workThread);
                BleOpeningService.this.scanner.attachScanner(BleOpeningService.this);
                // This service is passed in two parameter slots, together with the shared scan
                // configuration.
                BleOpeningService.this.controller = BleOpeningService.this.sessionFactory.createScanner(context, BleOpeningService.this.workThread,
                    BleOpeningService.this, BleOpeningService.this, BleOpeningService.this.scanConfiguration);
                // A controller that follows readers in range hears when they come and go.
                if (BleOpeningService.this.controller instanceof ReaderRangeListener) {
                    BleOpeningService.this.scanner.addRangeListener((ReaderRangeListener) BleOpeningService.this.controller);
                }
                // The controller starts before the event reporter exists; the first scan comes
                // last and, being posted again, runs only after this whole setup runnable
                // finishes.
                BleOpeningService.this.controller.onStart();
                BleOpeningService.this.eventReporter = new ReaderEventReporter();

                BleOpeningService.this.scheduleScan(0);
            }
        });
    }

    @Override
    public void stop() {
        // onReset runs on the calling thread, before the teardown steps inside the runnable handed
        // to quit.
        if (this.controller != null) {
            this.controller.onReset();
        }

        this.workThread.quit(new Runnable() {
            @Override
            public void run() {
                // Cleared first: onEvent dereferences the controller, which is nulled just below.
                BleOpeningService.this.scanConfiguration.clearListener();

                LOG.info("Service destroyed");
                if (BleOpeningService.this.controller != null) {
                    // The controller is closed before the session is reset and the scanner
                    // destroyed; nulling each field makes a pending posted scan a no-op and
                    // isSessionOpen false.
                    BleOpeningService.this.controller.onClose();
                    BleOpeningService.this.controller = null;
                }

                if (BleOpeningService.this.session != null) {
                    BleOpeningService.this.session.reset();
                    BleOpeningService.this.session = null;
                }

                if (BleOpeningService.this.scanner != null) {
                    BleOpeningService.this.scanner.destroy();
                    BleOpeningService.this.scanner = null;
                }

                BleOpeningService.this.environment = null;
            }
        });
    }

    @Override
    public final List<Reader> listReaders() {
        // Reads the scanner on the calling thread, so it needs start's posted setup to have run
        // and stop's cleanup not yet.
        return this.scanner.getReaders();
    }

    @Override
    public final void open(final Reader reader, final OpeningType openingType) {
        // This check runs on the calling thread and reports BUSY there; connectToReader repeats it
        // on the work thread, so a session opened in between still ends in BUSY rather than a
        // second session.
        if (this.isSessionOpen()) {
            LOG.debug("There is already a session open: {}, ignoring open request on reader {}", this.session, reader);
            this.readerListener.onReaderConnectionFailed(reader, openingType, OpeningStatus.BUSY);
        } else {
            this.workThread.post(new Runnable() {
                @Override
                public void run() {
                    BleOpeningService.this.connectToReader(OpeningTriggerAction.openReader(reader, openingType));
                }
            });
        }
    }

    @Override
    public ReaderConnectionListener getReaderConnectionListener() {
        // Goes to the environment each time, so it fails once stop's cleanup has nulled it.
        return this.environment.getReaderConnectionListener();
    }

    public boolean isScanning() {
        // Like listReaders, this needs the controller created in start's setup and not yet cleared
        // by stop.
        return this.controller.isScanning();
    }

    /**
     * Posts a scan start to the controller after {@code delay} ms and
     * records the time the scan was started.
     */
    private void scheduleScan(final long delay) {
        // The delay is applied by the controller, not by the post; the runnable runs promptly, so
        // a retry requested at time t records scanStartTime as t and the scan itself begins about
        // t + 1500 ms.
        LOG.debug("startBleScan: delay: {} ms", delay);
        this.workThread.post(new Runnable() {
            @Override
            public void run() {
                // A scan posted before stop's cleanup ran finds the controller null and does
                // nothing.
                if (BleOpeningService.this.controller != null) {
                    BleOpeningService.this.scanStartTime = System.currentTimeMillis();
                    BleOpeningService.this.controller.scheduleScan(delay);
                }

            }
        });
    }

    /**
     * Create a session on the reader, start it, and report the open event to
     * the consumer. Returns false (and reports failure to the consumer) when
     * a session is already open or init threw.
     */
    private boolean connectToReader(OpeningTriggerAction action) {
        LOG.debug("connectToDevice, ScanAction." + action.action() + " OpeningType." + action.openingType());
        Reader reader = action.reader();
        if (this.isSessionOpen()) {
            LOG.warn("There is already a session open, state");
            this.readerListener.onReaderConnectionFailed(reader, action.openingType(), OpeningStatus.BUSY);
            return false;
        } else {
            try {
                // Scanning is stopped before the session is built, which is why the failure path
                // below must schedule a scan: otherwise none would resume.
                this.controller.stopScan();
                this.session = new ReaderBleSession(this, new ReaderGattCallback(this.appContext, reader),
                    new SeosApduProcessor(this.environment.getMobileKeys()), reader, new BleSession(action), this.workThread,
                    this.scanConfiguration);
                // Returning true means only that the connection was scheduled and the listener was
                // told it opened; the opening result comes later.
                this.session.scheduleConnection();
                this.readerListener.onReaderConnectionOpened(reader, action.openingType());
                this.eventReporter.reportClosed(this.getMobileKeysImpl());
                return true;
            } catch (RuntimeException e) {
                LOG.debug("Failed to initialize BLE session", e);
                this.readerListener.onReaderConnectionFailed(reader, action.openingType(), OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED);
                this.scheduleScan(RETRY_DELAY_MS);
                return false;
            }
        }
    }

    private TrackerProvider getMobileKeysImpl() {
        MobileKeys mobileKeys = this.environment.getMobileKeys();
        // When MobileKeys isn't a TrackerProvider, the reporter receives null.
        return mobileKeys instanceof TrackerProvider ? (TrackerProvider)mobileKeys : null;
    }

    /**
     * start() calls this through the instance, so a subclass can override it to supply a different
     * scanner.
     */
    public ReaderScanner createScanner(ScanConfiguration scanConfiguration, WorkThread workThread) {
        return new ReaderScanner(scanConfiguration, workThread, EventBus.getInstance(this.appContext));
    }

    /**
     * The static methods below read or replace the private state of a given instance, each setter
     * returning the value it stored; they run on the caller's thread, not through the work thread.
     */
    public static Logger getLogger() {
        return LOG;
    }

    public static ReaderConnectionListener setReaderListener(BleOpeningService bleOpeningService, ReaderConnectionListener readerListener) {
        bleOpeningService.readerListener = readerListener;
        return readerListener;
    }

    public static ScanConfiguration setScanConfiguration(BleOpeningService bleOpeningService, ScanConfiguration scanConfiguration) {
        bleOpeningService.scanConfiguration  = scanConfiguration;
        return scanConfiguration;
    }

    public static ScanConfiguration getScanConfiguration(BleOpeningService bleOpeningService) {
        return  bleOpeningService.scanConfiguration;
    }

    public static ReaderScanner setScanner(BleOpeningService bleOpeningService, ReaderScanner scanner) {
        bleOpeningService.scanner = scanner;
        return scanner;
    }

    public static WorkThread getWorkThread(BleOpeningService bleOpeningService) {
        return bleOpeningService.workThread;
    }

    public static ReaderScanner getScanner(BleOpeningService bleOpeningService) {
        return bleOpeningService.scanner;
    }

    public static BleScanController setController(BleOpeningService bleOpeningService, BleScanController controller) {
        bleOpeningService.controller = controller;
        return controller;
    }

    public static BleScannerFactory getSessionFactory(BleOpeningService bleOpeningService) {
        return bleOpeningService.sessionFactory;
    }

    public static BleScanController getController(BleOpeningService bleOpeningService) {
        return bleOpeningService.controller;
    }

    public static ReaderEventReporter setSessionLogger(BleOpeningService bleOpeningService, ReaderEventReporter eventReporter) {
        bleOpeningService.eventReporter = eventReporter;
        return eventReporter;
    }

    public static SessionControl getSession(BleOpeningService bleOpeningService) {
        return bleOpeningService.session;
    }

    public static SessionControl setSession(BleOpeningService bleOpeningService, SessionControl session) {
        bleOpeningService.session = session;
        return session;
    }

    public static ReaderEnvironment setEnvironment(BleOpeningService bleOpeningService, ReaderEnvironment environment) {
        bleOpeningService.environment = environment;
        return environment;
    }

    public static boolean connectToReader(BleOpeningService bleOpeningService, OpeningTriggerAction triggerAction) {
        return bleOpeningService.connectToReader(triggerAction);
    }

    public static long setScanStartTime(BleOpeningService bleOpeningService, long scanStartTime) {
        bleOpeningService.scanStartTime = scanStartTime;
        return scanStartTime;
    }

    public static void scheduleScan(BleOpeningService bleOpeningService, long delay) {
        bleOpeningService.scheduleScan(delay);
    }

}
