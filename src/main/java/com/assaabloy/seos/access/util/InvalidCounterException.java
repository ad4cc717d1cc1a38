package com.assaabloy.seos.access.util;

/**
 * The card answered for another authentication counter than the one expected.
 */
public class InvalidCounterException extends SeosException {
    private final short expectedCounter;

    public InvalidCounterException(short expectedCounter) {
        super("Invalid counter, the card expects " + expectedCounter);
        this.expectedCounter = expectedCounter;
    }

    public short expectedCounter() {
        return expectedCounter;
    }
}
