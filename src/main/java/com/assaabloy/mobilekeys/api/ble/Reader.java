package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

import app.belnoren.ReaderInfo;

/**
 * Identity is the address alone. equals and hashCode ignore name, RSSI and advertisement data, so
 * a re-measured reader matches its earlier instance.
 */
public abstract class Reader {

    protected final ReaderInfo advertisementPackage;
    private final String address;
    private String name;

    protected Reader(String address, String name, ReaderInfo advertisementMessage) {
        this.address = address;
        this.name = name;
        this.advertisementPackage = advertisementMessage;
    }

    /**
     * Gets the RSSI (Received Signal Strength Indication) with which the
     * reader was received. The number is in dBm with lower values indicating
     * more distant readers. In practical terms that generally means a lower
     * RSSI value indicates that the mobile is farther away, but this depends on
     * the environment and other obstructions (like metal cases).
     *
     * @return RSSI value with which the reader was received
     */
    public abstract int rssi();

    @Deprecated
    public abstract int normalizedFilteredRssi();

    /**
     * Gets the last time a scan event occurred for the reader.
     *
     * @return last time a scan event occurred for the reader
     */
    public abstract long lastScan();

    /**
     * List of scan events for the reader
     *
     * @return List of scan event times
     */
    public abstract List<Long> scanHistory();

    public abstract Movement getMovement();

    /**
     * Returns the address of the reader.
     *
     * @return reader address
     */
    public String address() {
        return address;
    }

    /**
     * Returns the name of the reader.
     *
     * @return reader name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the {@link ReaderState} of this reader. Please note that this
     * method does <i>not</i> verify if there is a connection to the reader, so
     * {@link #readerState()} will also return
     * {@link ReaderState#WITHIN_PROXIMITY_RANGE} even if the reader is already
     * connected to.
     *
     * @return the current state of this reader
     */
    public ReaderState readerState() {
        // Checked in the order proximity, seamless, motion, and the first supported type in range
        // wins. A reader in both proximity and motion range reports WITHIN_PROXIMITY_RANGE.
        if (supportsOpeningType(OpeningType.PROXIMITY) && isInProximityRange()) {
            return ReaderState.WITHIN_PROXIMITY_RANGE;
        } else if (supportsOpeningType(OpeningType.SEAMLESS) && isInSeamlessRange()) {
            return ReaderState.WITHIN_SEAMLESS_RANGE;
        } else if (supportsOpeningType(OpeningType.MOTION) && isInMotionRange()) {
            return ReaderState.WITHIN_MOTION_RANGE;
        } else {
            return ReaderState.OUT_OF_RANGE;
        }
    }

    /**
     * Is opening type supported by this Reader
     *
     * @param openingType The Opening type used when connecting to the reader
     * @return true if to the Opening type is supported
     */
    public boolean supportsOpeningType(OpeningType openingType) {
        // APPLICATION_SPECIFIC is accepted for every reader regardless of the advertisement; the
        // other types depend on it.
        if (OpeningType.APPLICATION_SPECIFIC == openingType) {
            return true;
        } else if (advertisementPackage.supportsOpeningType(openingType)) {
            return true;
        }
        return false;
    }

    /**
     * Is the reader in range
     *
     * @param openingType The Opening type, where range parameters will depend on
     *                    the opening type used when connecting to the reader.
     * @return true if in range
     */
    public boolean isInRange(OpeningType openingType) {
        switch (openingType) {
            case MOTION:
                return isInMotionRange();
            case PROXIMITY:
                return isInProximityRange();
            case SEAMLESS:
                return isInSeamlessRange();
            // Reached only by APPLICATION_SPECIFIC, which has no RSSI threshold and always counts
            // as in range.
            default:
                return true;
        }
    }

    /**
     * Is reader in Seamless range. This value, and the definition of range, could
     * change depending on the reader version used.
     *
     * @return true if reader is in Seamless range.
     */
    public boolean isInSeamlessRange() {
        // The comparison is inclusive, as in the proximity and motion checks. With threshold -70,
        // an rssi of -70 or -60 is in range and -71 is not.
        return rssi() >= advertisementPackage.getThresholds().getSeamless();
    }

    /**
     * Is reader in Proximity range. This value, and the definition of range, could
     * change depending on the reader version used.
     *
     * @return true if reader is in Proximity range.
     */
    public boolean isInProximityRange() {
        return rssi() >= advertisementPackage.getThresholds().getProximity();
    }

    /**
     * Is reader in Motion range. This value, and the definition of range, could
     * change depending on the reader version used.
     *
     * @return true if reader is in Motion range.
     */
    public boolean isInMotionRange() {
        return rssi() >= advertisementPackage.getThresholds().getMotion();
    }

    /**
     * Checks if the reader prefers NFC tap, as reported by its advertisement package.
     *
     * @return true if mode is set.
     */
    public boolean isNfcTapPreferred() {
        // Forwarded unchanged: the advertisement's compact flag is what signals the NFC tap
        // preference.
        return advertisementPackage.isCompact();
    }

    /**
     * Get the reported supported BLE connection protocol.
     *
     * This forwards the call to the advertisement package in the reader.
     *
     * @return ReaderVersion - the protocol ID.
     */
    public ReaderVersion protocolVersion() {
        return advertisementPackage.getReaderVersion();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Reader)) {
            return false;
        }

        final Reader reader = (Reader) o;

        // address must be non-null, since it is dereferenced here and in hashCode.
        return address.equals(reader.address);

    }

    /**
     * The name is not part of equals or hashCode, so renaming does not disturb readers held in
     * sets or used as map keys.
     */
    protected void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        // Calls the abstract rssi() and lastScan(), so subclasses must have those working before
        // toString is used, e.g. in log messages.
        return "Reader{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", rssi=" + rssi() +
                ", lastScan=" + lastScan() +
                '}';
    }

    public enum Movement {
        TOWARDS,
        AWAY,
        STATIC
    }
}
