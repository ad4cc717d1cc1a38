/*
 * Immutable record of one reader connection change, built only through three static factories, one
 * per event type. Each factory sets the fields its type needs and leaves the rest null. OPENED
 * carries an opening type, CLOSED carries an opening result, and FAILED carries an opening type
 * and a status. ReaderConnectionCallback reads these back through the getters to choose the
 * listener method.
 */
package com.assaabloy.mobilekeys.api.ble;

class ReaderConnectionEvent {

    static ReaderConnectionEvent connectionOpened(Reader reader, OpeningType openingType) {
        return new ReaderConnectionEvent(ReaderConnectionEventType.CONNECTION_OPENED, reader, openingType, null, null);
    }

    static ReaderConnectionEvent connectionClosed(Reader reader, OpeningResult openingResult) {
        return new ReaderConnectionEvent(ReaderConnectionEventType.CONNECTION_CLOSED, reader, null, null, openingResult);
    }

    static ReaderConnectionEvent connectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        return new ReaderConnectionEvent(ReaderConnectionEventType.CONNECTION_FAILED, reader, openingType, openingStatus, null);
    }

    enum ReaderConnectionEventType {
        CONNECTION_OPENED,
        CONNECTION_CLOSED,
        CONNECTION_FAILED;
    }
    
    private final ReaderConnectionEventType eventType;
    private final OpeningType openingType;
    private final OpeningStatus openingStatus;
    private final OpeningResult openingResult;
	private final Reader reader;
    	
	/**
	 * The parameter order (type, reader, openingType, openingStatus, openingResult) differs from
	 * the field order, so each factory must place its nulls in these positions.
	 */
	private ReaderConnectionEvent(ReaderConnectionEventType eventType, Reader reader, OpeningType openingType, OpeningStatus openingStatus, OpeningResult openingResult) {
		this.eventType = eventType;
		this.reader = reader;
		this.openingResult = openingResult;
    	this.openingType = openingType;
    	this.openingStatus = openingStatus;
	}
	
	ReaderConnectionEventType getEventType() {
		return eventType;
	}

	Reader getReader() {
		return reader;
	}
	
	OpeningResult getOpeningResult() {
		// Null unless the event is CONNECTION_CLOSED.
		return openingResult;
	}
	
	OpeningType getOpeningType() {
		return openingType;
	}
	
	OpeningStatus getOpeningStatus() {
		// Null unless the event is CONNECTION_FAILED.
		return openingStatus;
	}
}
