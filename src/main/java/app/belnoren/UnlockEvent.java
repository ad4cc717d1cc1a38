/*
 * Analytics event for a door unlock, typed UNLOCK, carrying opening mode, signal strength,
 * scanning time, a details text and RSSI rate statistics as parameters. Unlike its base class, it
 * also reports a count metric, so a tracker that sums metrics can count successful unlocks.
 */
package app.belnoren;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class UnlockEvent extends BaseEvent {
    public static final String DETAILS_KEY = "Details";
    public static final String OPENING_TYPE_KEY = "Opening type";
    public static final String RSSI_DEVIATION_KEY = "RSSI rate standard deviation";
    public static final String RSSI_KEY = "RSSI";
    public static final String RSSI_MAX_DELAY_KEY = "RSSI rate max delay";
    public static final String RSSI_RATE_AVERAGE_KEY = "RSSI rate average";
    public static final String SCANNING_SECONDS_KEY = "Seconds scanning";
    public static final String UNLOCK_COUNT_KEY = "Successful unlock count";

    /**
     * openingType is stored by its enum name and the numbers are boxed, so openingType must be
     * non-null, while details may be any string, including null.
     */
    public UnlockEvent(OpeningMode openingType, int rssi, long secondsScanning, String details, long rssiAverage, long rssiDeviation, long rssiMaxDelay) {
        super(Event.EventType.UNLOCK, new AbstractMap.SimpleEntry<String, Object>(OPENING_TYPE_KEY, openingType.name()), new AbstractMap.SimpleEntry<String, Object>(RSSI_KEY, Integer.valueOf(rssi)), new AbstractMap.SimpleEntry<String, Object>(SCANNING_SECONDS_KEY, Long.valueOf(secondsScanning)), new AbstractMap.SimpleEntry<String, Object>(DETAILS_KEY, details), new AbstractMap.SimpleEntry<String, Object>(RSSI_RATE_AVERAGE_KEY, Long.valueOf(rssiAverage)), new AbstractMap.SimpleEntry<String, Object>(RSSI_DEVIATION_KEY, Long.valueOf(rssiDeviation)), new AbstractMap.SimpleEntry<String, Object>(RSSI_MAX_DELAY_KEY, Long.valueOf(rssiMaxDelay)));
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        // Reports a constant 1 for every event. MixpanelTracker.trackEvent passes any non-empty
        // metrics map to the people increment call, so each tracked unlock adds one to this count.
        return Collections.singletonMap(UNLOCK_COUNT_KEY, 1);
    }
}
