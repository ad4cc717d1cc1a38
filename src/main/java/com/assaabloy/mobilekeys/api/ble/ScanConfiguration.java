package com.assaabloy.mobilekeys.api.ble;

import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ReaderScanningParams;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.util.InputValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.belnoren.ListenerSlot;

/**
 * This class wraps up all the scanning configuration into a single, mutable object. It manages
 * the following parameters:
 * <ul>
 * <li>BLE service UUIDs for selected locks (identified by lock service code)</li>
 * <li>RSSI sensitivity factor</li>
 * <li>Scan mode</li>
 * <li>A list of supported opening triggers</li>
 * </ul>
 *
 * Changing the lock service codes or the scan mode notifies the attached listener.
 */
public class ScanConfiguration extends ListenerSlot {

    /**
     * A service code is ORed into the low 24 bits of these bases, which are zero. For example,
     * code 0x000001 gives service 00009800-0000-1000-8000-00177A000001, and codes map one-to-one
     * to UUIDs.
     */
    private final static UUID LOCK_SERVICE_UUID_BASE = UUID.fromString("00009800-0000-1000-8000-00177A000000");
    private final static UUID LOCK_CHARACTERISTIC_UUID_BASE = UUID.fromString("0000AA00-0000-1000-8000-00177A000000");

    /** The largest allowed constant value for a lock service (24 bits) */
    private static final int THREE_BYTE_MAX_VALUE = 0xFFFFFF;

    private Map<Integer, UuidPair> serviceCodeUuids;
    private RssiSensitivity rssiSensitivity;
    private ScanMode scanMode;
    private final OpeningTriggerMediator rootOpeningTrigger;
    private ReaderConnectionParams readerConnectionParams;
    private ReaderScanningParams readerScanningParams;
    private SparseArray<byte[]> defaultAdvertisementData;

    ScanConfiguration(List<Integer> lockServiceCodes, RssiSensitivity rssiSensitivity, ScanMode scanMode, List<OpeningTrigger> supportedOpeningTriggers, ReaderConnectionParams connectionParams, ReaderScanningParams scanningParams) {
        InputValidator.validateNotNull(supportedOpeningTriggers, "supportedOpeningTriggers");
        InputValidator.validateNotNull(rssiSensitivity, "rssiAdjustmentFactor");
        InputValidator.validateNotNull(scanMode, "scanMode");
        // This calls the private List overload, so construction validates the codes but never
        // notifies a listener.
        setLockServiceCodes(lockServiceCodes);
        this.rssiSensitivity = rssiSensitivity;
        this.scanMode = scanMode;
        // A fresh mediator becomes the root of the trigger hierarchy for this configuration.
        this.rootOpeningTrigger = new OpeningTriggerMediator();
        this.rootOpeningTrigger.addAll(supportedOpeningTriggers);
        // The connection and scanning params are stored as given, without a null check.
        this.readerConnectionParams = connectionParams;
        this.readerScanningParams = scanningParams;
    }

    /**
     * Gets configuration set for the connected Reader. Connection with the Reader may be controlled by parameters in this
     * {@link ReaderConnectionParams} object.
     *
     * @return the Reader connection configuration
     */
    public ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    /**
     * Gets Reader's scanning parameters.
     *
     * @return scanning params for handling Readers
     */
    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /**
     * Gets a copy of the current map of lock service codes to service and characteristic uuids.
     *
     * @return service uuids
     */
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        // This is a shallow copy: callers cannot change the map, but the UuidPair values are
        // shared.
        return new HashMap<>(serviceCodeUuids);
    }

    /**
     * Defines which lock service codes to use for scanning and notifies the listener.
     *
     * @param serviceCodes
     *            The lock service codes to be included in a scan.
     */
    public void setLockServiceCodes(Integer... serviceCodes) {
        // Validation runs before notifying. If a code is rejected, the exception skips
        // notifyListener and the previous map stays in place.
        setLockServiceCodes(Arrays.asList(serviceCodes));
        notifyListener();
    }

    /**
     * Gets the current RSSI sensitivity setting.
     * @return the sensitivity value
     */
    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    /**
     * Defines RSSI sensitivity.
     *
     * @param rssiSensitivity
     *            The RSSI sensitivity to use.
     */
    public void setRssiSensitivity(RssiSensitivity rssiSensitivity) {
        InputValidator.validateNotNull(rssiSensitivity, "rssiSensitivity");
        // Unlike the scan mode and service codes, a change to sensitivity does not notify the
        // listener.
        this.rssiSensitivity = rssiSensitivity;
    }

    /**
     * Returns the root of the opening trigger configuration hierarchy.
     *
     * @return the root opening trigger
     */
    public OpeningTriggerMediator getRootOpeningTrigger() {
      return rootOpeningTrigger;
    }

    /**
     * Gets the scan mode
     * @return the scan mode
     */
    public ScanMode scanMode() {
        return scanMode;
    }

    /**
     * Defines scan mode and notifies the listener.
     *
     * @param scanMode
     *            The scan mode to use
     */
    public void setScanMode(ScanMode scanMode) {
        InputValidator.validateNotNull(scanMode, "scanMode");
        this.scanMode = scanMode;
        notifyListener();
    }

    /**
     * Gets the default advertisement vendor data
     * @return the default vendor data
     */

    public SparseArray<byte[]> getDefaultAdvertisementVendorData() {
        // This is set only by Builder.build(). It stays null if the package-private constructor is
        // used directly.
        return  defaultAdvertisementData;
    }

    /**
     * This rejects a null or empty list and any code outside 1..0xFFFFFF. Duplicate codes collapse
     * into one map entry, and a null element fails on unboxing.
     */
    private void setLockServiceCodes(List<Integer> lockServiceCodes) {
        InputValidator.validateNotNull(lockServiceCodes, "lockServiceCodes");
        InputValidator.validateNotEmpty(lockServiceCodes, "lockServiceCodes");
        // Make sure all service codes are valid
        for (Integer serviceCode : lockServiceCodes) {
            // Zero is excluded. The 24-bit cap keeps the code inside the zero low bits of the base
            // UUIDs.
            if (serviceCode <= 0 || serviceCode > THREE_BYTE_MAX_VALUE) {
                throw new IllegalArgumentException("Invalid lock service code: " + serviceCode);
            }
        }
        // Build the service uuid map
        this.serviceCodeUuids = new HashMap<Integer, UuidPair>();

        for (Integer serviceCode : lockServiceCodes) {
            UUID serviceUuid = constructServiceUuid(serviceCode);
            UUID characteristicUuid = constructCharacteristicUuid(serviceCode);
            UuidPair uuidPair = new UuidPair(serviceUuid, characteristicUuid);
            serviceCodeUuids.put(serviceCode, uuidPair);
        }
    }

    private UUID constructCharacteristicUuid(Integer serviceCode) {
        // For example, code 0x123456 gives characteristic 0000AA00-0000-1000-8000-00177A123456.
        long leastSignificantBits = LOCK_CHARACTERISTIC_UUID_BASE.getLeastSignificantBits() | serviceCode;
        return new UUID(LOCK_CHARACTERISTIC_UUID_BASE.getMostSignificantBits(), leastSignificantBits);
    }

    private UUID constructServiceUuid(Integer serviceCode) {
        long leastSignificantBits = LOCK_SERVICE_UUID_BASE.getLeastSignificantBits() | serviceCode;
        return new UUID(LOCK_SERVICE_UUID_BASE.getMostSignificantBits(), leastSignificantBits);
    }

    /**
     * Defaults are NORMAL sensitivity, OPTIMIZE_POWER_CONSUMPTION, new params objects and empty
     * vendor data. The setters do no checks; a null sensitivity or scan mode, or an empty code
     * list, is rejected only in build().
     */
    public static class Builder {

        private List<Integer> lockServiceCodes;
        private RssiSensitivity rssiSensitivity;
        private List<OpeningTrigger> supportedOpeningTriggers;

        private ScanMode scanMode;
        private ReaderConnectionParams readerConnectionParams;
        private ReaderScanningParams readerScanningParams;
        private SparseArray<byte[]> defaultAdvertisementData;

        public Builder(List<OpeningTrigger> supportedOpeningTriggers, Integer... lockServiceCodes) {
            this.lockServiceCodes = new ArrayList<Integer>();
            this.supportedOpeningTriggers = new ArrayList<OpeningTrigger>();
            this.rssiSensitivity = RssiSensitivity.NORMAL;
            this.scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
            this.readerConnectionParams = new ReaderConnectionParams();
            this.readerScanningParams = new ReaderScanningParams();
            this.defaultAdvertisementData = new SparseArray<>();
            // The elements are copied into the builder's own lists, so later changes to the
            // caller's list or array do not reach it.
            this.supportedOpeningTriggers.addAll(supportedOpeningTriggers);
            this.lockServiceCodes.addAll(Arrays.asList(lockServiceCodes));
        }

        public Builder(OpeningTrigger[] supportedOpeningTriggers, Integer... lockServiceCodes) {
            this.lockServiceCodes = new ArrayList<Integer>();
            this.supportedOpeningTriggers = new ArrayList<OpeningTrigger>();
            this.rssiSensitivity = RssiSensitivity.NORMAL;
            this.scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
            this.readerConnectionParams = new ReaderConnectionParams();
            this.readerScanningParams = new ReaderScanningParams();
            this.defaultAdvertisementData = new SparseArray<>();
            this.supportedOpeningTriggers.addAll(Arrays.asList(supportedOpeningTriggers));
            this.lockServiceCodes.addAll(Arrays.asList(lockServiceCodes));
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setReaderConnectionParams(ReaderConnectionParams readerConnectionParams) {
            this.readerConnectionParams = readerConnectionParams;
            return this;
        }

        public Builder setReaderScanningParams(ReaderScanningParams readerScanningParams) {
            this.readerScanningParams = readerScanningParams;
            return this;
        }

        public Builder setDefaultAdvertisementVendorData(int type, byte[] data) {
            // SparseArray.append replaces any existing entry for the same type. The byte array is
            // kept by reference.
            this.defaultAdvertisementData.append(type,data);
            return this;
        }

        public ScanConfiguration build() {
            ScanConfiguration config = new ScanConfiguration(this.lockServiceCodes, this.rssiSensitivity, this.scanMode, this.supportedOpeningTriggers, readerConnectionParams, readerScanningParams);
            // This assigns the builder's own SparseArray, so vendor data appended after build()
            // also shows up in this configuration.
            config.defaultAdvertisementData = this.defaultAdvertisementData;
            return config;
        }
    }
}
