package com.assaabloy.seos.access;

/**
 * A session could not be established; the phase says where it stopped.
 */
public class SessionException extends Exception {
    public enum Phase {
        SELECT_SEOS, SELECT_DF, AUTHENTICATION
    }

    private final Phase phase;

    public SessionException(Phase phase, String message) {
        this(phase, message, null);
    }

    public SessionException(Phase phase, String message, Throwable cause) {
        super(phase + ": " + message, cause);
        this.phase = phase;
    }

    public Phase getPhase() {
        return phase;
    }
}
