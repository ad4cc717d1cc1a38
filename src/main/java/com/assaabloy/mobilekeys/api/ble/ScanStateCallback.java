/*
 * Passes scan started and stopped events from the application's EventBus to one ScanStateListener.
 * registerReceiver sets the listener, then subscribes to ScanStateEvent. doCallback casts each
 * event and calls onScanningStarted or onScanningStopped without passing any event data.
 * unregisterReceiver clears the listener before unsubscribing, so events that arrive without a
 * listener are dropped.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.belnoren.EventBus;

public class ScanStateCallback implements EventBus.Receiver {

    private final EventBus broadcaster;
    private ScanStateListener scanStateListener;

    public ScanStateCallback(Context context) {
        this.broadcaster = EventBus.getInstance(context.getApplicationContext());
    }

    @Override
    public void doCallback(Object eventReference) {
        if(scanStateListener!=null) {
            ScanStateEvent event = (ScanStateEvent) eventReference;

            switch (event.getEventType()) {
                case SCANNING_STARTED:
                    scanStateListener.onScanningStarted();
                    break;

                case SCANNING_STOPPED:
                    scanStateListener.onScanningStopped();
                    break;

                default:
                    break;
            }
        }
    }

    public void registerReceiver(ScanStateListener scanStateListener) {
        this.scanStateListener = scanStateListener;
        this.broadcaster.register(this, ScanStateEvent.class);
    }

    public void unregisterReceiver() {
        scanStateListener = null;
        this.broadcaster.unregister(this, ScanStateEvent.class);
    }
}
