/*
 * An immutable event that can be built only through the three static factories, each fixing one of
 * the enum's types. The enum and both getters are package-private, so only code in this package
 * can read an event's type and reader.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * A reader appeared, changed or disappeared, as the EventBus carries it to
 * ReaderVisibilityCallback.
 */
public class ReaderVisibilityEvent {
    enum ReaderVisibilityEventType {
        READER_APPEARED,
        READER_UPDATED,
        READER_DISAPPEARED
    }

    private final ReaderVisibilityEventType eventType;
    private final Reader reader;

    /**
     * Private so that every event carries one of the three types; reader is not checked and may be
     * null.
     */
    private ReaderVisibilityEvent(ReaderVisibilityEventType eventType, Reader reader) {
        this.eventType = eventType;
        this.reader = reader;
    }

    public static ReaderVisibilityEvent readerAppeared(Reader reader) {
        return new ReaderVisibilityEvent(ReaderVisibilityEventType.READER_APPEARED, reader);
    }

    public static ReaderVisibilityEvent readerUpdated(Reader reader) {
        return new ReaderVisibilityEvent(ReaderVisibilityEventType.READER_UPDATED, reader);
    }

    public static ReaderVisibilityEvent readerDisappeared(Reader reader) {
        return new ReaderVisibilityEvent(ReaderVisibilityEventType.READER_DISAPPEARED, reader);
    }

    ReaderVisibilityEventType getEventType() {
        return eventType;
    }

    Reader getReader() {
        return reader;
    }
}
