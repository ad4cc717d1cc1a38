/*
 * An immutable event whose type is fixed by one of its two static factories; the type and its
 * getter are package-private.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Scanning started or stopped, as the EventBus carries it to ScanStateCallback.
 */
public class ScanStateEvent {
    enum ScanStateEventType {
        SCANNING_STARTED,
        SCANNING_STOPPED
    }

    private final ScanStateEventType eventType;

    /**
     * Private, so the factories are the only way to build one and the type is never null.
     */
    private ScanStateEvent(ScanStateEventType eventType) {
        this.eventType = eventType;
    }

    public static ScanStateEvent scanningStarted() {
        return new ScanStateEvent(ScanStateEventType.SCANNING_STARTED);
    }

    public static ScanStateEvent scanningStopped() {
        return new ScanStateEvent(ScanStateEventType.SCANNING_STOPPED);
    }

    ScanStateEventType getEventType() {
        return eventType;
    }
}
