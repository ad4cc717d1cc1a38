/*
 * Passes HceConnectionEvent objects from the application-wide EventBus to a single
 * HceConnectionListener. registerReceiver stores the listener and subscribes. doCallback switches
 * on the event type and calls the matching listener method. unregisterReceiver drops the listener
 * and unsubscribes.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;

import app.belnoren.EventBus;

public class HceConnectionCallback implements EventBus.Receiver {

    private final EventBus broadcaster;
    private HceConnectionListener hceConnectionListener;


    public HceConnectionCallback(Context context) {
        broadcaster = EventBus.getInstance(context.getApplicationContext());
    }

    @Override
    public void doCallback(Object eventObject) {

        // Events that arrive after unregisterReceiver are ignored because the listener is null.
        // The cast relies on registration being only for HceConnectionEvent.
        if (hceConnectionListener != null) {
            HceConnectionEvent event = (HceConnectionEvent) eventObject;
            switch (event.getEventType()) {
                case CONNECTION_OPENED:
                    hceConnectionListener.onHceSessionOpened();
                    break;
                case CONNECTION_CLOSED:
                    hceConnectionListener.onHceSessionClosed(event.getStatus());
                    break;
                case CONNECTION_INFO:
                    hceConnectionListener.onHceSessionInfo(event.getInfo());
                    break;
                default:
                    // do nothing;
            }
        }
    }

    public void registerReceiver(HceConnectionListener hceConnectionListener) {
        // The listener is stored before registering, so an event delivered at once already finds
        // it.
        this.hceConnectionListener = hceConnectionListener;
        broadcaster.register(this, HceConnectionEvent.class);
    }

    public void unregisterReceiver() {
        this.hceConnectionListener = null;
        broadcaster.unregister(this, HceConnectionEvent.class);
    }
}
