/*
 * Runs one BLE opening session with a reader, tracking its progress in a ConnectionState. It
 * starts GATT connections and forwards GATT callbacks onto a work thread for the protocol object.
 * The protocol calls back into the transport methods here, and each of these advances the state.
 * Most of them also push the watchdog pulse out by the idle timeout. Every outcome funnels through
 * finishSession, which tears down GATT and the Seos session and retries Bluetooth communication
 * failures while attempts remain. Otherwise it marks the session CLOSED and reports a single
 * OpeningResult to the listener; the pulse firing is handled as a timeout.
 */
package uuuuuu;

import static com.assaabloy.mobilekeys.api.ble.OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED;
import static com.assaabloy.mobilekeys.api.ble.OpeningStatus.BUSY;
import static com.assaabloy.mobilekeys.api.ble.OpeningStatus.READER_FAILURE;
import static com.assaabloy.mobilekeys.api.ble.OpeningStatus.TIMED_OUT;
import static app.belnoren.BleSession.TimeoutType.READER_APDU;
import static app.belnoren.BleSession.TimeoutType.READER_BLE;
import static app.belnoren.BleSession.TimeoutType.READER_FRAGMENT;
import static app.belnoren.ConnectionState.CLOSED;
import static app.belnoren.ConnectionState.CONNECTED;
import static app.belnoren.ConnectionState.CONNECTING;
import static app.belnoren.ConnectionState.DISCONNECTED;
import static app.belnoren.ConnectionState.DISCOVERED;
import static app.belnoren.ConnectionState.RECEIVE;
import static app.belnoren.ConnectionState.SUBSCRIBING;
import static app.belnoren.ConnectionState.TRANSMIT;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.text.TextUtils;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.Pulse;
import com.assaabloy.mobilekeys.api.concurrency.PulseCallback;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import java.util.UUID;

import app.belnoren.BleException;
import app.belnoren.BleSession;
import app.belnoren.ConnectionState;
import app.belnoren.GattCallbacks;
import app.belnoren.GattConnection;
import app.belnoren.OpeningResultListener;
import app.belnoren.ProtocolFactory;
import app.belnoren.ReaderGattCallback;
import app.belnoren.ReaderResult;
import app.belnoren.ReaderTransport;
import app.belnoren.SessionControl;
import app.belnoren.SeosApduProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderBleSession implements SessionControl, PulseCallback<Object>, ReaderTransport, GattConnection.GattEventListener {

    private static final Logger logger = LoggerFactory.getLogger(ReaderBleSession.class);
    private final OpeningResultListener listener;
    private final WorkThread workThread;
    private final ReaderGattCallback gattCallback;
    private final GattCallbacks protocol;
    private final BleSession bleSession;
    private final Pulse pulse;
    /**
     * These three delays come from the scan configuration's reader connection params and serve as
     * watchdog delays: idleTimeout for protocol progress, connectionTimeout for the connect phase
     * and disconnectionTimeout for teardown.
     */
    private final int idleTimeout;
    private final int connectionTimeout;
    private final int disconnectionTimeout;
    /**
     * scheduleConnection decrements this before each attempt, so starting from 3 the first call
     * leaves 2 and shouldRetry then allows two more attempts, three in all.
     */
    private int retriesLeft = 3;
    /**
     * CLOSED both before the first connection and after a result is reported; isOpen,
     * ensureNotClosed, finishSession and QueuedEvent all test against it.
     */
    private ConnectionState state = CLOSED;
    private SeosApduProcessor seosSession;

    public ReaderBleSession(OpeningResultListener listener, ReaderGattCallback gattCallback, SeosApduProcessor seosSession,
                            final Reader reader, BleSession bleSession, WorkThread workThread,
                            ScanConfiguration scanConfiguration) {
        this.listener = listener;
        this.workThread = workThread;
        this.gattCallback = gattCallback;
        this.seosSession = seosSession;

        final ReaderConnectionParams connectionParams = scanConfiguration.getReaderConnectionParams();

        connectionTimeout = connectionParams.getConnectionTimeout();
        idleTimeout = connectionParams.getIdleTimeout();
        disconnectionTimeout = connectionParams.getDisconnectionTimeout();

        ProtocolFactory protocolFactory = new ProtocolFactory(workThread, scanConfiguration);
        // The protocol implementation is picked by the reader's protocol version and receives this
        // session, so its callbacks land in the transport methods below.
        this.protocol = protocolFactory.createProtocol(reader.protocolVersion(), this);
        this.bleSession = bleSession;

        // The pulse is the session watchdog: it is rescheduled with different delays as the
        // session progresses, and onPulsation handles it firing.
        pulse = new Pulse(workThread, this, connectionTimeout, true);
        logger.debug("BLE session initialized");
    }

    @Override
    public boolean scheduleConnection() throws RuntimeException {
        logger.debug("Scheduling conncection, attempt remaining {}", retriesLeft);
        bleSession.logConnectAttempt(retriesLeft);
        retriesLeft--;
        // State moves to CONNECTING and the watchdog gets connectionTimeout before connect is
        // requested, so a connect that never calls back ends through onPulsation.
        state = CONNECTING;
        pulse.schedule(connectionTimeout);
        return gattCallback.connect(this);
    }

    @Override
    public void reset() {
        // finishSession runs first so a still-open session reports TIMED_OUT, which is never
        // retried; the pulse is cancelled afterwards because finishSession has just scheduled the
        // disconnection timeout. On a CLOSED session only the teardown steps take effect.
        finishSession(new OpeningResult(TIMED_OUT));
        pulse.cancel();
        gattCallback.close();
        protocol.onCancel();
    }

    @Override
    public boolean isOpen() {
        return state != CLOSED;
    }

    @Override
    public void onPulsation(Object tag) {
        // Runs when any scheduled delay runs out. Terminal states are torn down via reset; any
        // other state is treated as a timeout through reportError(null), which skips the typed
        // APDU and fragment timeout logging.
        logger.info("OnPulstation state: {}", state);
        bleSession.logTimeout(state, READER_BLE);
        if(state.isTerminal()) {
            reset();
        } else {
            reportError(null);
        }
    }

    @Override
    public void connect() throws MobileKeysException {
        ensureNotClosed();
        // Each protocol step refuses to run on a CLOSED session and pushes the watchdog out by
        // idleTimeout, so a timeout needs idleTimeout to pass with no progress.
        pulse.schedule(idleTimeout);
        logger.debug("onConnected current state: {}", state);
        state = CONNECTED;
    }

    @Override
    public void servicesDiscovered() throws MobileKeysException {
        ensureNotClosed();
        pulse.schedule(idleTimeout);
        logger.debug("onServicesDiscovered current state: {}", state);
        state = DISCOVERED;
    }

    @Override
    public void subscribe() throws MobileKeysException {
        ensureNotClosed();
        pulse.schedule(idleTimeout);
        logger.debug("onSubscribing current state: {}", state);
        state = SUBSCRIBING;
    }

    @Override
    public byte[] transmit(byte[] command) throws MobileKeysException {
        ensureNotClosed();
        pulse.schedule(idleTimeout);
        logger.debug("onRead current state: {}", state);
        state = TRANSMIT;
        // The Seos session is opened lazily on the first transmit, then the APDU is handed to it
        // and its response bytes are returned.
        startSeosSession();
        return seosSession.processApdu(command).getResponse();
    }

    @Override
    public void awaitResponse() throws MobileKeysException {
        ensureNotClosed();
        pulse.schedule(idleTimeout);
        logger.debug("onWrite current state: {}", state);
        state = RECEIVE;
    }

    @Override
    public void disconnect() throws MobileKeysException {
        ensureNotClosed();
        logger.debug("onDisconnected current state: {}", state);
        // A reader disconnect is reported as BLUETOOTH_COMMUNICATION_FAILED, the one status
        // shouldRetry accepts, so while retries remain it leads to a reconnect rather than a
        // report.
        state = DISCONNECTED;
        finishSession(new OpeningResult(BLUETOOTH_COMMUNICATION_FAILED));
    }

    @Override
    public void endTransaction(ReaderResult readerResult) throws MobileKeysException {
        ensureNotClosed();
        logger.debug("onEndOfTransaction current state: {}", state);
        bleSession.logDisconnect(state, readerResult);
        // A null readerResult becomes BLUETOOTH_COMMUNICATION_FAILED via toOpeningResult and can
        // therefore trigger a retry; a classified result carries the reader's status and payload.
        finishSession(toOpeningResult(readerResult));
    }

    @Override
    public void reportError(String error) {
        logger.debug("onTimeout current state: {}", state);
        // Only the strings "APDU timer" and "Fragment timer", ignoring case, get typed timeout
        // logs; null, empty or other text skips them. Every call ends as TIMED_OUT, which is never
        // retried.
        if(!TextUtils.isEmpty(error)) {
            if (error.equalsIgnoreCase("APDU timer")) {
                bleSession.logTimeout(state, READER_APDU);
            } else if (error.equalsIgnoreCase("Fragment timer")) {
                bleSession.logTimeout(state, READER_FRAGMENT);
            }
        }
        this.state = ConnectionState.TIMEOUT;
        finishSession(new OpeningResult(OpeningStatus.TIMED_OUT));
    }

    @Override
    public void onConnectionStateChanged(GattConnection gattConnection, final int status, final int newState) {
        // Each GATT callback is wrapped in a QueuedEvent and posted to the work thread, so
        // protocol handling runs there rather than in the caller. The enqueue time is kept for
        // queue-latency logging.
        workThread.post(new QueuedEvent("onConnectionStateChange", System.currentTimeMillis()) {
            @Override
            public void processEvent() throws MobileKeysException {
                getProtocol(ReaderBleSession.this).onConnectionStateChanged(getGattCallback(ReaderBleSession.this), status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(GattConnection gattConnection, final int status) {
        workThread.post(new QueuedEvent("onServicesDiscovered", System.currentTimeMillis()) {
            @Override
            public void processEvent() throws MobileKeysException {
                getProtocol(ReaderBleSession.this).onServicesDiscovered(getGattCallback(ReaderBleSession.this), status);
            }
        });
    }

    @Override
    public void onCharacteristicWritten(GattConnection gattConnection, final BluetoothGattCharacteristic characteristic, final int status) {
        workThread.post(new QueuedEvent("onCharacteristicWrite", System.currentTimeMillis()) {
            @Override
            public void processEvent() throws MobileKeysException {
                // Here the characteristic's value and UUID are read only when the event runs on
                // the work thread, not when the callback was invoked.
                getProtocol(ReaderBleSession.this).onCharacteristicWrite(getGattCallback(ReaderBleSession.this), characteristic.getValue(), characteristic.getUuid(), status);
            }
        });
    }

    @Override
    public void onMtuChanged(GattConnection gattConnection, final int mtu, final int status) {
        workThread.post(new QueuedEvent("onMtuChanged", System.currentTimeMillis()) {
            @Override
            public void processEvent() throws MobileKeysException {
                getProtocol(ReaderBleSession.this).onMtuChanged(getGattCallback(ReaderBleSession.this), mtu, status);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(GattConnection gattConnection, final BluetoothGattCharacteristic characteristic) {
        // Value and UUID are read before the event is queued
        final byte[] value = characteristic.getValue();
        final UUID uuid = characteristic.getUuid();
        workThread.post(new QueuedEvent("onCharacteristicChanged", System.currentTimeMillis()) {
            @Override
            public void processEvent() throws MobileKeysException {
                getProtocol(ReaderBleSession.this).onCharacteristicChanged(getGattCallback(ReaderBleSession.this), value, uuid);
            }
        });
    }

    @Override
    public void onDescriptorWritten(GattConnection gattConnection, final BluetoothGattDescriptor descriptor, final int status) {
        workThread.post(new QueuedEvent("onDescriptorWrite", System.currentTimeMillis()) {
            @Override
            public void processEvent() throws MobileKeysException {
                // Only the UUID of the descriptor's parent characteristic is passed to the
                // protocol.
                getProtocol(ReaderBleSession.this).onDescriptorWrite(getGattCallback(ReaderBleSession.this), descriptor.getCharacteristic().getUuid(), status);
            }
        });
    }

    private void startSeosSession() throws MobileKeysException {
        // Repeated transmits within one session reuse the open Seos session; finishSession closes
        // it again.
        if(!seosSession.isSessionOpen()) {
            seosSession.openSession();
            logger.debug("Seos session opened by BLE session");
        } else {
            logger.debug("Seos session already opened");
        }
    }

    /**
     * Retries only while attempts remain and only after a Bluetooth communication failure.
     */
    private boolean shouldRetry(OpeningStatus status) {
        return retriesLeft > 0 && status == BLUETOOTH_COMMUNICATION_FAILED;
    }

    private void finishSession(OpeningResult result) {
        // Teardown of GATT, protocol and Seos session runs on every call, even on an already
        // CLOSED session; only the reporting below is guarded by the state check.
        gattCallback.disconnect();
        protocol.onComplete();
        seosSession.closeSession();
        if (state != CLOSED) {
            final OpeningStatus openingStatus = result.getOpeningStatus();
            // The disconnection timeout is scheduled before a possible retry; scheduleConnection
            // then reschedules the pulse with connectionTimeout.
            pulse.schedule(disconnectionTimeout);
            try {
                // Example: after the first attempt retriesLeft is 2, and a disconnect gives
                // BLUETOOTH_COMMUNICATION_FAILED, so a retry runs and leaves 1. A second failure
                // leaves 0, and the third failure is reported. On a retry the state stays
                // CONNECTING and the listener is not called.
                if (shouldRetry(openingStatus)) {
                    logger.info("Doing a retry");
                    scheduleConnection();
                    return;
                }
            } catch (RuntimeException e) {
                logger.warn("Failed doing a reconnect", e);
            }
            // Setting CLOSED before notifying makes later finishSession calls skip reporting, so
            // the listener gets one result per session until a new connection is scheduled.
            state = CLOSED;
            bleSession.logClosing(result.getOpeningStatus());
            listener.onOpeningResult(result, bleSession);
            seosSession.scheduleReadback();
        }
    }

    private void ensureNotClosed() throws MobileKeysException {
        // Stops protocol steps from reviving a session whose result has already been reported.
        if (state == CLOSED) {
            throw new MobileKeysException(MobileKeysApiErrorCode.INTERNAL_ERROR);
        }
    }

    private static OpeningResult toOpeningResult(ReaderResult readerResult) {
        if (readerResult != null) {
            logger.debug("Reader result code: {}", readerResult);
            return new OpeningResult(readerResult.getOpeningStatus(), readerResult.getPayload());
        }
        logger.debug("Unclassified failure");
        return new OpeningResult(BLUETOOTH_COMMUNICATION_FAILED);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Ble Session with state: ").append(state).toString();
    }

    /**
     * Wraps a GATT callback: it checks session state, restarts the idle watchdog and turns
     * failures into an OpeningResult; subclasses put the protocol call in processEvent.
     */
    private abstract class QueuedEvent implements Runnable {

        private final String eventName;
        private final long enqueuedAt;

        public QueuedEvent(String eventName, long enqueuedAt) {
            this.eventName = eventName;
            this.enqueuedAt = enqueuedAt;
        };

        @Override
        public void run() {

            // An event reaching a CLOSED session is dropped, and reset tears down GATT and the
            // protocol; finishSession inside reset reports nothing because the state is already
            // CLOSED.
            if (getState(ReaderBleSession.this) == CLOSED) {
                getLogger().debug("State is closed ignore event {}", eventName);
                reset();
                return;
            }
            try {
                final long start = System.currentTimeMillis();
                getLogger().debug("{}: Time in queue: {} ms", eventName, start - enqueuedAt);
                // The idle watchdog is rescheduled before processing, so each handled event counts
                // as activity.
                getPulse(ReaderBleSession.this).schedule(getIdleTimeout(ReaderBleSession.this));
                processEvent();
                getLogger().debug("{}: Processing time: {} ms", eventName, System.currentTimeMillis() - start);
            } catch (BleException e) {
                getLogger().warn("{}: BLE session failed: " + e.getMessage() + ", disconnecting!", eventName);
                endSession(ReaderBleSession.this, new OpeningResult(BLUETOOTH_COMMUNICATION_FAILED));
            } catch (MobileKeysException e) {
                getLogger().debug("Failed to process command {}", e);
                OpeningStatus status = e.getErrorCode() == MobileKeysApiErrorCode.SDK_BUSY ? BUSY : READER_FAILURE;
                endSession(ReaderBleSession.this, new OpeningResult(status));
            } catch (RuntimeException e) {
                getLogger().debug("Failed to process command {}", e);
                endSession(ReaderBleSession.this, new OpeningResult(BLUETOOTH_COMMUNICATION_FAILED));
            }
        }

        public abstract void processEvent() throws BleException, MobileKeysException;
    }

    /**
     * These static accessors expose the outer instance's fields to QueuedEvent, and endSession
     * forwards to the private finishSession.
     */
    public static ReaderGattCallback getGattCallback(ReaderBleSession readerBleSession) {
        return readerBleSession.gattCallback;
    }

    public static GattCallbacks getProtocol(ReaderBleSession readerBleSession) {
        return readerBleSession.protocol;
    }

    public static ConnectionState getState(ReaderBleSession readerBleSession) {
        return readerBleSession.state;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static int getIdleTimeout(ReaderBleSession readerBleSession) {
        return readerBleSession.idleTimeout;
    }

    public static Pulse getPulse(ReaderBleSession readerBleSession) {
        return readerBleSession.pulse;
    }

    public static void endSession(ReaderBleSession readerBleSession, OpeningResult openingResult) {
        readerBleSession.finishSession(openingResult);
    }
}
