package com.assaabloy.seos.access;

/**
 * The card authenticated with another counter than the script was made for.
 */
public class AuthenticationCounterException extends SessionException {
    private final short expectedCounter;

    public AuthenticationCounterException(short expectedCounter) {
        super(Phase.AUTHENTICATION, "The card expects authentication counter " + expectedCounter);
        this.expectedCounter = expectedCounter;
    }

    public short expectedCounter() {
        return expectedCounter;
    }
}
