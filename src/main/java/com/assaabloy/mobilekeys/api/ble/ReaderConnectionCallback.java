/*
 * Relays reader connection events from an application-wide EventBus to one
 * ReaderConnectionListener. registerReceiver stores the listener and subscribes to
 * ReaderConnectionEvent. doCallback then casts each delivered event and calls the listener method
 * for its type, passing only the fields that type fills in. unregisterReceiver clears the listener
 * and unsubscribes, and events that arrive while no listener is set are dropped.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.belnoren.EventBus;

public class ReaderConnectionCallback implements EventBus.Receiver {

	private final EventBus broadcaster;
	private ReaderConnectionListener readerConnectionListener;

	public ReaderConnectionCallback(Context context) {
		broadcaster = EventBus.getInstance(context.getApplicationContext());
	}

	@Override
	public void doCallback(Object eventReference) {
		if(readerConnectionListener!=null) {
			// The cast depends on the subscription in registerReceiver naming
			// ReaderConnectionEvent alone; any other object would throw ClassCastException.
			ReaderConnectionEvent event = (ReaderConnectionEvent) eventReference;
			
			switch (event.getEventType()) {
				case CONNECTION_OPENED:
					readerConnectionListener.onReaderConnectionOpened(event.getReader(), event.getOpeningType());
					break;

				case CONNECTION_CLOSED:
					readerConnectionListener.onReaderConnectionClosed(event.getReader(), event.getOpeningResult());
					break;

				case CONNECTION_FAILED:
					readerConnectionListener.onReaderConnectionFailed(event.getReader(), event.getOpeningType(), event.getOpeningStatus());
					break;
				
				default:
					break;
			}
		}
	}
	
	public void registerReceiver(ReaderConnectionListener readerConnectionListener) {
		this.readerConnectionListener = readerConnectionListener;
		// The listener is stored before subscribing, so an event delivered right after register
		// already finds it.
		this.broadcaster.register(this, ReaderConnectionEvent.class);
	}
	
    public void unregisterReceiver() {
    	// Clearing the listener first makes doCallback ignore any event that is still being
    	// delivered.
    	readerConnectionListener = null;
        this.broadcaster.unregister(this, ReaderConnectionEvent.class);
    }
}
