package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.List;

/**
 * Entry point that groups scanning for readers, HCE for NFC tap, and opening a reader by hand.
 * startScanning and startForegroundScanning differ only in whether an ongoing notification is
 * shown, and stopScanning ends either kind of scanning.
 */
public interface ReaderConnectionController {

    /**
     * Starts scanning for readers, similar to {@link #startForegroundScanning(Notification)} but without a notification.
     */
    public void startScanning();

    /**
     * Starts scanning for readers with a notification, in the form of an ongoing service.
     */
    public void startForegroundScanning(Notification notification);

    /**
     * Stops scanning for readers.
     */
    public abstract void stopScanning();

    /**
     * Enables the HCE stack, allowing the application to be used for NFC tap.
     */
    public abstract void enableHce();

    /**
     * Disables the HCE stack.
     */
    public abstract void disableHce();

    /**
     * Gets the scan configuration used for scanning for readers.
     */
    public ScanConfiguration getScanConfiguration();

    /**
     * Gets if scanning is in progress.
     */
    public boolean isScanning();

    /**
     * Counts the number of readers found by the scanning process.
     */
    public int countReaders();

    /**
     * Gets a list of readers which have been triggered by the scanning process.
     */
    public List<Reader> listReaders();

    /**
     * Opens one of the readers which are triggered by the scanning process.
     */
    public void openReader(Reader reader, OpeningType openingType);

}
