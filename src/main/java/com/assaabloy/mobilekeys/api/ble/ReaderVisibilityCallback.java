/*
 * Forwards reader visibility events from the application's EventBus to one
 * ReaderVisibilityListener, turning each event type into an appeared, updated or disappeared call
 * with the reader. registerReceiver attaches the listener and subscribes to the bus, and
 * unregisterReceiver undoes both. While the listener is null, delivered events are ignored.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.belnoren.EventBus;

public class ReaderVisibilityCallback implements EventBus.Receiver {

	private final EventBus broadcaster;
	private ReaderVisibilityListener readerVisibilityListener;

	public ReaderVisibilityCallback(Context context) {
		broadcaster = EventBus.getInstance(context.getApplicationContext());
	}
	
	@Override
	public void doCallback(Object eventReference) {
		if(readerVisibilityListener!=null) {
			
			// Safe only because registerReceiver subscribes to ReaderVisibilityEvent alone.
			ReaderVisibilityEvent event = (ReaderVisibilityEvent) eventReference;
			
			switch (event.getEventType()) {
				case READER_APPEARED:
					readerVisibilityListener.onReaderAppeared(event.getReader());
					break;

				case READER_UPDATED:
					readerVisibilityListener.onReaderUpdated(event.getReader());
					break;
				
				case READER_DISAPPEARED:
					readerVisibilityListener.onReaderDisappeared(event.getReader());
					break;
				
				default:
					break;
			}
		}
	}

	public void registerReceiver(ReaderVisibilityListener readerVisibilityListener) {
		this.readerVisibilityListener = readerVisibilityListener;
		this.broadcaster.register(this, ReaderVisibilityEvent.class);
	}
	
    public void unregisterReceiver() {
    	// The listener is cleared before unsubscribing, so late deliveries are dropped by the null
    	// check.
    	readerVisibilityListener = null;
        this.broadcaster.unregister(this, ReaderVisibilityEvent.class);
    }
}
