/*
 * Holds a scan cleanup interval and a scan timeout, both starting at their defaults and clamped
 * from below by their setters.
 */
package com.assaabloy.mobilekeys.api;

public class ReaderScanningParams {
    public static final int DEFAULT_SCAN_CLEANUP_INTERVAL = 2000;
    public static final int MINIMUM_SCAN_CLEANUP_INTERVAL = 500;
    public static final long DEFAULT_READER_SCAN_TIMEOUT = 1000 * 10;

    private int mScanCleanupInterval;
    private long mScanTimeout;

    public ReaderScanningParams() {
        mScanCleanupInterval = DEFAULT_SCAN_CLEANUP_INTERVAL;
        mScanTimeout = DEFAULT_READER_SCAN_TIMEOUT;
    }

    public int getScanCleanupInterval() {
        return mScanCleanupInterval;
    }

    public void setScanCleanupInterval(int interval) {
        // Clamped from below, so passing 100 stores 500.
        mScanCleanupInterval = Math.max(interval, MINIMUM_SCAN_CLEANUP_INTERVAL);
    }

    public long getScanTimeout() {
        return mScanTimeout;
    }

    public void setScanTimeout(long timeout) {
        // Floored at the cleanup interval current at call time: with 2000 set, passing 800 stores
        // 2000; a later interval change leaves this value alone.
        mScanTimeout = Math.max(mScanCleanupInterval, timeout);
    }

}
