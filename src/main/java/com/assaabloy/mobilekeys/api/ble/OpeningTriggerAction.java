package com.assaabloy.mobilekeys.api.ble;

public final class OpeningTriggerAction {

    /**
     * One shared instance with a null reader and a null type, returned by every noOpening call.
     * Each openReader call builds a new object.
     */
    private static final OpeningTriggerAction NO_OPENING_ACTION =  new OpeningTriggerAction(OpeningAction.NONE, null, null);
    private OpeningAction action;
    private Reader reader;
    private OpeningType openingType;

    private OpeningTriggerAction(OpeningAction action, Reader reader, OpeningType openingType) {
        this.action = action;
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction noOpening() {
        return NO_OPENING_ACTION;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(OpeningAction.OPEN, reader, openingType);
    }

    public OpeningAction action() {
        return action;
    }

    /**
     * Gets the reader to open
     * @return the reader
     */
    public Reader reader() {
        return reader;
    }

    /**
     * Gets the opening type to be used when opening
     * @return the opening type
     */
    public OpeningType openingType() {
        return openingType;
    }

    public String getReaderAddress() {
        // Returns an empty string instead of null when there is no reader, as with the shared
        // no-opening action.
        return reader != null ? reader.address() : "";
    }

    @Override
    public String toString() {
        return "Opening request, action: " + action + ", reader: " + reader + ", opening type: " + openingType;
    }

    public enum OpeningAction {
        OPEN, NONE
    }
}
