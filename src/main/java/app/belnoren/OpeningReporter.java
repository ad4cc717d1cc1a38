/*
 * Turns the outcome of a reader opening into UnlockEvent or UnlockFailedEvent records sent to a
 * Tracker, with scan-timing statistics taken from the reader's scan history. reportOpening first
 * gets the average, longest and deviation of the scan intervals from summarizeIntervals and
 * intervalDeviation. It then picks a failure reason from the session timeout type, the reader's
 * result code or the opening status. A static last-success timestamp, shared by all instances,
 * feeds the time-since-success metric of failed openings. Every public report method does nothing
 * when the tracker is null.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpeningReporter {
    private static final Logger log = LoggerFactory.getLogger(OpeningReporter.class);
    private final Tracker tracker;
    private static final long MAX_INTERVAL_MS = 20000L;
    /**
     * Shared by every instance. It stays 0 until a success is reported, so until then the elapsed
     * time exceeds MAX_INTERVAL_MS and is reported as 0.
     */
    private static long lastSuccessTimeMillis = 0L;

    public OpeningReporter(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Hands both unlock event types to the tracker's timed-event call. Nothing happens without a
     * tracker.
     */
    public void reportUnlockEvents() {
        if (this.tracker != null) {
            this.tracker.trackTimedEvent(Event.EventType.UNLOCK);
            this.tracker.trackTimedEvent(Event.EventType.UNLOCK_FAILED);
        }
    }

    public void reportOpening(Reader reader, OpeningStatus status, BleSession bleSession, OpeningType type, OpeningStage failedStage, long startTimeStamp) {
        if (this.tracker != null) {
            // The scan history is read a second time for the deviation, which needs the average
            // computed here.
            Map.Entry<Long, Long> intervals = summarizeIntervals(reader.scanHistory());
            long averageInterval = intervals.getKey();
            long longestInterval = intervals.getValue();
            long deviation = intervalDeviation(reader.scanHistory(), averageInterval);
            // Elapsed times above 20 s, or negative ones when the clock moved back, become 0. For
            // example, 12,000 ms is kept and 25,000 ms becomes 0. Only failed events carry this
            // value.
            long timeMillisSinceLastSuccess = System.currentTimeMillis() - lastSuccessTimeMillis;
            if (timeMillisSinceLastSuccess > MAX_INTERVAL_MS || timeMillisSinceLastSuccess < 0L) {
                timeMillisSinceLastSuccess = 0L;
            }

            if (status == OpeningStatus.SUCCESS) {
                lastSuccessTimeMillis = System.currentTimeMillis();
                // Success events carry no failure reason and no time since the last success. A
                // missing session gives an empty description.
                this.tracker.trackEvent(new UnlockEvent(OpeningMode.fromOpeningType(type), reader.rssi(), startTimeStamp, bleSession != null ? bleSession.describe() : "", averageInterval, deviation, longestInterval));
            } else if (bleSession != null) {
                // A recorded session timeout takes priority over the reader's result code and over
                // the opening status.
                if (bleSession.getTimeoutType() != BleSession.TimeoutType.NONE) {
                    this.tracker.trackEvent(new UnlockFailedEvent(OpeningMode.fromOpeningType(type), reader.rssi(), this.timeoutReasonFromSource(bleSession.getTimeoutType()), failedStage, startTimeStamp, bleSession.describe(), averageInterval, deviation, longestInterval, timeMillisSinceLastSuccess));
                } else {
                    // -1 marks a missing reader response. It always falls to the status-based
                    // reason below.
                    byte readerResponse = -1;
                    if (bleSession.getReaderResponse() != null) {
                        readerResponse = bleSession.getReaderResponse().getResultCode();
                    }

                    // Result codes 4, 5 and 6 are device timeouts and are mapped by
                    // timeoutReasonFromByte. Any other code uses the opening status instead.
                    switch (readerResponse) {
                        case 4:
                        case 5:
                        case 6:
                            this.tracker.trackEvent(new UnlockFailedEvent(OpeningMode.fromOpeningType(type), reader.rssi(), this.timeoutReasonFromByte(readerResponse), failedStage, startTimeStamp, bleSession.describe(), averageInterval, deviation, longestInterval, timeMillisSinceLastSuccess));
                            break;
                        default:
                            this.tracker.trackEvent(new UnlockFailedEvent(OpeningMode.fromOpeningType(type), reader.rssi(), this.statusToFailureReason(status), failedStage, startTimeStamp, bleSession.describe(), averageInterval, deviation, longestInterval, timeMillisSinceLastSuccess));
                    }
                }
            } else {
                // Without a session, neither the timeout type nor the reader response is known, so
                // the status alone decides the reason.
                this.tracker.trackEvent(new UnlockFailedEvent(OpeningMode.fromOpeningType(type), reader.rssi(), this.statusToFailureReason(status), failedStage, startTimeStamp, "", averageInterval, deviation, longestInterval, timeMillisSinceLastSuccess));
            }

        }
    }

    /**
     * NFC openings have no BLE data, so the RSSI, start time and all interval metrics are zero.
     */
    public void reportNfcEvent() {
        if (this.tracker != null) {
            this.tracker.trackEvent(new UnlockEvent(OpeningMode.NFC, 0, 0L, "", 0L, 0L, 0L));
        }
    }

    private UnlockFailedEvent.ErrorCode statusToFailureReason(OpeningStatus status) {
        // The status name must match a ErrorCode constant name.
        return UnlockFailedEvent.ErrorCode.fromName(status.name());
    }

    /**
     * Any code other than 4, 5 or 6 maps to the generic TIMED_OUT. reportOpening only calls this
     * method for 4 to 6.
     */
    private UnlockFailedEvent.ErrorCode timeoutReasonFromByte(byte readerResponse) {
        switch (readerResponse) {
            case 4:
                return UnlockFailedEvent.ErrorCode.DEVICE_TIMED_OUT_EARLY;
            case 5:
                return UnlockFailedEvent.ErrorCode.DEVICE_TIMED_OUT_FRAGMENT;
            case 6:
                return UnlockFailedEvent.ErrorCode.DEVICE_TIMED_OUT_APDU;
            default:
                return UnlockFailedEvent.ErrorCode.TIMED_OUT;
        }
    }

    /**
     * Any timeout type other than the three reader kinds maps to the generic TIMED_OUT.
     */
    private UnlockFailedEvent.ErrorCode timeoutReasonFromSource(BleSession.TimeoutType type) {
        switch (type) {
            case READER_APDU:
                return UnlockFailedEvent.ErrorCode.READER_TIMED_OUT_APDU;
            case READER_FRAGMENT:
                return UnlockFailedEvent.ErrorCode.READER_TIMED_OUT_FRAGMENT;
            case READER_BLE:
                return UnlockFailedEvent.ErrorCode.READER_TIMED_OUT_BLE;
            default:
                return UnlockFailedEvent.ErrorCode.TIMED_OUT;
        }
    }

    // Returns the average interval between scans as key and the longest interval as value
    public static Map.Entry<Long, Long> summarizeIntervals(List<Long> timestamps) {
        // Fewer than two timestamps give no interval, so both values are 0.
        if (timestamps.size() < 2) {
            return new AbstractMap.SimpleImmutableEntry<>(0L, 0L);
        } else {
            long longestInterval = 0L;
            long intervalSum = 0L;
            long prev = 0L;

            Long timestamp;
            long diff;
            for(Iterator<Long> iterator = timestamps.iterator(); iterator.hasNext(); prev = timestamp) {
                timestamp = iterator.next();
                // The first element only seeds prev. A prev of 0 is treated as having no previous
                // scan.
                if (prev == 0L) {
                    prev = timestamp;
                } else {
                    diff = timestamp - prev;
                    // The longest interval uses the absolute gap, but the sum keeps the sign, so
                    // out-of-order timestamps lower the average.
                    if (Math.abs(diff) > longestInterval) {
                        longestInterval = Math.abs(diff);
                    }

                    intervalSum += diff;
                }
            }

            // Uses integer division over the number of intervals. Timestamps 1000, 1300 and 1900
            // give gaps of 300 and 600, a sum of 900, an average of 450 and a longest interval of
            // 600.
            long averageInterval = intervalSum / (timestamps.size() - 1);
            return new AbstractMap.SimpleImmutableEntry<>(averageInterval, longestInterval);
        }
    }

    /**
     * Returns the integer root-mean-square deviation of the gaps from avg, which is expected to be
     * the average from summarizeIntervals. Fewer than two timestamps give 0.
     */
    public static long intervalDeviation(List<Long> timestamps, long avg) {
        if (timestamps.size() < 2) {
            return 0L;
        } else {
            long sd = 0L;
            long prev = 0L;

            Long timestamp;
            for(Iterator<Long> iterator = timestamps.iterator(); iterator.hasNext(); prev = timestamp) {
                timestamp = iterator.next();
                if (prev == 0L) {
                    prev = timestamp;
                } else {
                    sd += (long)Math.pow(timestamp - prev - avg, 2.0D);
                }
            }

            // For 1000, 1300 and 1900 with avg 450, the squares (-150)² and 150² sum to 45000.
            // Dividing by 2 gives 22500 and the square root gives 150; the division truncates
            // before the root.
            return (long)Math.sqrt(sd / (timestamps.size() - 1));
        }
    }

    /**
     * The phase of a BLE opening in which a failure happened, reported with UnlockFailedEvent.
     */
    public static enum OpeningStage {
        CONNECT,
        SERVICE_DISCOVERY,
        SUBSCRIBE_TO_SERVICE,
        DATA_TRANSFER,
        UNKNOWN;

        private OpeningStage() {
        }

        /**
         * Matches constant names exactly. An unknown name throws IllegalArgumentException.
         */
        public static OpeningStage fromName(String name) {
            return valueOf(OpeningStage.class, name);
        }
    }
}
