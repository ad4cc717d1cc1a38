/*
 * Wraps a non-null SecureElementConnection and forwards name, type and listener registration to
 * it. Each createApplet call builds a new SeosSecureElement over that same connection, so every
 * applet it returns shares the wrapped connection.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.SecureElementType;

import app.belnoren.SecureElementService;
import app.belnoren.SeosSecureElement;

public class SecureElement {

    private SecureElementConnection connection;

    public SecureElement(SecureElementConnection connection) {

        // Rejecting null here lets every other method dereference connection without checks.
        if (connection == null) {
            throw new IllegalArgumentException("Connection must not be null");
        }

        this.connection = connection;
    }

    public SecureElementConnection getConnection() {
        return connection;
    }

    public String getName() {
        return connection.getName();
    }

    public SecureElementType getType() {
        return connection.getSecureElementType();
    }

    public SecureElementService createApplet() {
        return new SeosSecureElement(connection);
    }

    public void registerListener(SecureElementListener listener) {
        connection.registerListener(listener);
    }

    public void unRegisterListener(SecureElementListener listener) {
        connection.unRegisterListener(listener);
    }
}
