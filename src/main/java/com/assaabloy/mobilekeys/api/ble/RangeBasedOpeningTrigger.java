/*
 * Base for triggers that ask to open a reader for one opening type once it is in range, as decided
 * by the subclass, and then hold off reopening that same reader. A finished session with it,
 * ending in success, reader failure or rejection, stamps a time that starts the timeout. The
 * reader leaving range, or no readers in range, clears that state.
 */
package com.assaabloy.mobilekeys.api.ble;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal superclass for range-based opening triggers.
 *
 */
abstract class RangeBasedOpeningTrigger extends OpeningTrigger {

    private static final Logger LOGGER = LoggerFactory.getLogger(RangeBasedOpeningTrigger.class);

    private final long timeout;
    private final OpeningType openingType;

    private Reader lastOpenedReader;
    private long lastSuccessfulSession;

    protected RangeBasedOpeningTrigger(long timeout, OpeningType type) {
        this.timeout = timeout;
        this.openingType = type;
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        if (reader == null || !reader.supportsOpeningType(openingType)) {
            return OpeningTriggerAction.noOpening();
        }

        if (isInRange(reader)) {
            // Until a session finishes, lastSuccessfulSession is 0, so the elapsed time exceeds
            // the timeout and the same reader can be asked to open again. With a timeout of 5000
            // and a finish at t, a scan at t+3000 is blocked and a scan at t+6000 opens.
            if (reader.equals(lastOpenedReader) && isInTimeout()) { // Reader still in timeout
                return OpeningTriggerAction.noOpening();
            }
            lastOpenedReader = reader;
            lastSuccessfulSession = 0;
            return OpeningTriggerAction.openReader(reader, openingType);
        }

        // Leaving range clears state only for the last opened reader. Other readers out of range
        // fall through to the default no-opening result.
        if (reader.equals(lastOpenedReader)) {
            lastOpenedReader = null;
            readerOutOfRange();
        }

        return super.onScanReceived(reader);
    }

    @Override
    public void onSessionFinished(String readerAddress, OpeningStatus openingStatus, OpeningType sessionType) {
        LOGGER.debug("Reader {} session finished with onClose reason: {}, openingType: {}", readerAddress, openingStatus, sessionType);
        // Only a finish for the last opened reader, with the same opening type and a completed
        // status, sets the timestamp. Any other finish leaves the timestamp unchanged.
        if (lastOpenedReader != null && bleSessionCompleted(openingStatus) && readerAddress.equals(lastOpenedReader.address()) && sessionType == openingType) {
            lastSuccessfulSession = getSystemTime();
        }
    }

    @Override
    public void onNoReadersInRange() {
        lastOpenedReader = null;
        lastSuccessfulSession = 0;
    }

    void readerOutOfRange() {
        lastSuccessfulSession = 0;
    }

    /**
     * Returns if the trigger is in range.
     *
     * @param reader reader to get in range
     * @return true if in range
     */
    abstract boolean isInRange(Reader reader);

    long getSystemTime() {
        return System.currentTimeMillis();
    }

    private boolean bleSessionCompleted(final OpeningStatus openingStatus) {
        return openingStatus == OpeningStatus.SUCCESS || openingStatus == OpeningStatus.READER_FAILURE
                || openingStatus == OpeningStatus.REJECTED;
    }

    private boolean isInTimeout() {
        return getSystemTime() - lastSuccessfulSession < timeout;
    }

}
