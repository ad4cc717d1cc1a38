/*
 * Records a failed lock opening: the constructor hands BaseEvent ten named attributes, and
 * getMetrics reports a count of one failure per event.
 */
package app.belnoren;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

/**
 * Event reported when a lock opening fails.
 */
public class UnlockFailedEvent extends BaseEvent {

    public static final String FAILED_UNLOCK_COUNT_KEY = "Failed unlock count";
    public static final String ERROR_KEY = "Error";
    public static final String ERROR_PHASE_KEY = "Error phase";
    public static final String DETAILS_KEY = "Details";
    public static final String TIME_SINCE_OPENING_KEY = "Time since last successful opening";

    /**
     * Enum arguments are stored by name(), so a null opening type, error code or phase throws
     * NullPointerException, and the numbers are boxed. Only the Error, Error phase, Details and
     * Time since last successful opening keys match the class constants; the others are literal
     * strings.
     */
    public UnlockFailedEvent(OpeningMode openingType, int rssi, ErrorCode errorCode, OpeningReporter.OpeningStage errorPhase, long seconds, String details, long rssiRateAverage, long rssiRateStandardDeviation, long rssiRateMaxDelay, long timeSinceLastOpening) {
        super(EventType.UNLOCK_FAILED, new AbstractMap.SimpleEntry("Opening type", openingType.name()), new AbstractMap.SimpleEntry("RSSI", Integer.valueOf(rssi)), new AbstractMap.SimpleEntry("Error", errorCode.name()), new AbstractMap.SimpleEntry("Seconds scanning", Long.valueOf(seconds)), new AbstractMap.SimpleEntry("Error phase", errorPhase.name()), new AbstractMap.SimpleEntry("Details", details), new AbstractMap.SimpleEntry("Time since last successful opening", Long.valueOf(timeSinceLastOpening)), new AbstractMap.SimpleEntry("RSSI rate average", Long.valueOf(rssiRateAverage)), new AbstractMap.SimpleEntry("RSSI rate standard deviation", Long.valueOf(rssiRateStandardDeviation)), new AbstractMap.SimpleEntry("RSSI rate max delay", Long.valueOf(rssiRateMaxDelay)));
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        // A new immutable map on each call, always counting exactly one failed unlock.
        return Collections.singletonMap(FAILED_UNLOCK_COUNT_KEY, 1);
    }

    public enum ErrorCode {
        BLUETOOTH_COMMUNICATION_FAILED,
        TIMED_OUT,
        DEVICE_TIMED_OUT_EARLY,
        DEVICE_TIMED_OUT_APDU,
        DEVICE_TIMED_OUT_FRAGMENT,
        READER_TIMED_OUT_BLE,
        READER_TIMED_OUT_APDU,
        READER_TIMED_OUT_FRAGMENT,
        OUT_OF_RANGE,
        BUSY,
        MOTION_NOT_SUPPORTED,
        TAP_NOT_SUPPORTED,
        REJECTED,
        READER_ANTI_PASSBACK,
        READER_FAILURE;

        /**
         * Enum.valueOf needs the exact constant name; unknown names throw
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static ErrorCode fromName(String name) {
            return Enum.valueOf(ErrorCode.class, name);
        }
    }
}
