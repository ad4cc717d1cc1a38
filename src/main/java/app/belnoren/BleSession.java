/*
 * Records the timeline and outcome of one BLE connection to the reader whose address comes from
 * the trigger. Each log* method first stores its part of the outcome in a field and then writes a
 * timestamped line through logEvent. That line goes through appendLog, which writes to both an
 * in-memory buffer and the logger. The getters and describe() read the stored outcome afterwards.
 * Until the matching log method runs, the fields stay null, or NONE for timeoutType and zero for
 * connectionAttempts.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleSession {
    private static final Logger logger = LoggerFactory.getLogger(BleSession.class);

    private static final String newLine = System.getProperty("line.separator");
    private static final String separator = " # ";
    private final OpeningTriggerAction trigger;

    /**
     * Holds every line passed to appendLog, starting with the header written by the constructor,
     * each line ended by the platform line separator.
     */
    private final StringBuilder log = new StringBuilder();

    // timing info
    private long startTimeMs = 0;
    /**
     * Zero in startTimeMs means no event has been logged yet; the first logEvent sets both
     * timestamps to its own clock reading.
     */
    private long lastEventMs = 0;
    private int connectionAttempts;

    // result info
    private ConnectionState disconnectReason;
    private OpeningStatus openingStatus;
    private ReaderResult readerResponse;
    private TimeoutType timeoutType = TimeoutType.NONE;

    public BleSession(OpeningTriggerAction trigger) {
        this.trigger = trigger;
        final String readerAddress = trigger.getReaderAddress();
        appendLog("======== BLE session with device " + readerAddress + " ========");
    }

    public void logEvent(String message) {
        long elapsedMs = System.currentTimeMillis();
        if (startTimeMs == 0) {
            startTimeMs = elapsedMs;
            lastEventMs = elapsedMs;
        }
        // The duration runs from the first event to the previous one, and the delta covers the gap
        // since the previous one. With events at 1000, 1300 and 1800 ms, the lines show duration
        // 0/delta 0, then 0/300, then 300/500.
        long totalTime = lastEventMs - startTimeMs;
        long timeSinceLastEvent = elapsedMs - lastEventMs;
        appendLog("Event: " + message + ", duration: " + totalTime + "ms" + ", delta: " + timeSinceLastEvent + "ms");
        lastEventMs = elapsedMs;
    }

    public void logConnectAttempt(int attempt) {
        // Stores the attempt number as passed in, not a running count, so logDisconnect and
        // describe report the last value given here.
        connectionAttempts = attempt;
        logEvent("Connect to device: " + trigger.getReaderAddress() + ", attempt: " + attempt);
    }

    public void logDisconnect(ConnectionState reason, ReaderResult result) {
        disconnectReason = reason;
        // A null result is kept as null, so describe omits the reader code, while the event line
        // prints "null" through string concatenation.
        readerResponse = result;
        logEvent("Disconnecting from device, after connection attempt " + connectionAttempts + ", reader close code: " + result);
    }

    public TimeoutType getTimeoutType() {
        return timeoutType;
    }

    public enum TimeoutType {
        NONE,
        READER_APDU,
        READER_FRAGMENT,
        READER_BLE;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
         * NullPointerException for null.
         */
        public static TimeoutType fromName(String name) {
            return valueOf(TimeoutType.class, name);
        }
    }

    public void logTimeout(ConnectionState disconnectedReason, TimeoutType type) {
        disconnectReason = disconnectedReason;
        // Only this method moves timeoutType away from NONE; connection and closing events leave
        // it unchanged.
        timeoutType = type;
        logEvent("Timeout: " + disconnectedReason);
    }

    public void logClosing(OpeningStatus status) {
        openingStatus = status;
        logEvent("Closing with opening status: " + status);
    }

    private void appendLog(String message) {
        // Each message is written twice: once to the session buffer and once to the logger at info
        // level with a " # " prefix.
        log.append(message).append(newLine);
        logger.info("BLE Session: " + separator + message);
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public ConnectionState getDisconnectReason() {
        return disconnectReason;
    }

    public OpeningTriggerAction getTrigger() {
        return trigger;
    }

    public ReaderResult getReaderResponse() {
        return readerResponse;
    }

    @Override
    public String toString() {
        return "Session" + separator + trigger;
    }

    /**
     * Always lists the session, the connection attempts and the timeout type; opening status,
     * disconnect state and reader code appear only once their log methods have set them to
     * non-null values.
     */
    public String describe() {
        StringBuilder result = new StringBuilder(this.toString());
        result.append(newLine);
        result.append("Connection attempts: ").append(connectionAttempts);
        if (openingStatus != null) {
            result.append(newLine);
            result.append("Opening status: ").append(openingStatus);
        }
        if (disconnectReason != null) {
            result.append(newLine);
            result.append("Disconnect state: ").append(disconnectReason);
        }
        if (readerResponse != null) {
            result.append(newLine);
            result.append("Reader code: ").append(readerResponse);
        }
        result.append(newLine);
        result.append("Reader Timeout type: ").append(timeoutType);
        return result.toString();
    }
}
