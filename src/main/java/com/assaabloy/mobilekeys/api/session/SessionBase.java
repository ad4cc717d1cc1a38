/*
 * Minimal session contract: callers can ask whether the session is open and can close it.
 */
package com.assaabloy.mobilekeys.api.session;

public interface SessionBase {
    /**
     * Close the session.
     */
    void close();

    boolean isSessionOpen();
}
