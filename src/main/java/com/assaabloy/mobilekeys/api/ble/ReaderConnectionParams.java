/*
 * Mutable holder for reader connection settings: session idle, connect, disconnect, whole-APDU and
 * APDU-fragment timeouts, plus a flag for MTU negotiation. Each field starts at its matching
 * DEFAULT_ constant. The setters store values as given with no range check, so zero or negative
 * values reach whatever reads the getters. ScanConfiguration.Builder creates one with these
 * defaults unless the caller supplies another.
 */
package com.assaabloy.mobilekeys.api.ble;

public class ReaderConnectionParams {

    public static final int DEFAULT_SESSION_IDLE_TIMEOUT = 2000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_DISCONNECTION_TIMEOUT = 1000;
    /**
     * The fragment timer default (100) is one fifth of the whole-APDU timer default (500).
     */
    public static final int DEFAULT_APDU_FRAGMENT_TIMER_TIMEOUT = 100;
    public static final int DEFAULT_APDU_TIMER_TIMEOUT = 500;

    private int sessionIdleTimeout = DEFAULT_SESSION_IDLE_TIMEOUT;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int disconnectionTimeout = DEFAULT_DISCONNECTION_TIMEOUT;
    private int apduTimeout = DEFAULT_APDU_TIMER_TIMEOUT;
    private int apduFragmentTimeout = DEFAULT_APDU_FRAGMENT_TIMER_TIMEOUT;
    /**
     * MTU negotiation stays off unless setNegotiateMtu(true) is called.
     */
    private boolean negotiateMtu = false;

    /**
     * The idle-timeout getter and setter read and write sessionIdleTimeout.
     */
    public int getIdleTimeout() {
        return sessionIdleTimeout;
    }

    public void setIdleTimeout(int timeout) {
        this.sessionIdleTimeout = timeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    public int getDisconnectionTimeout() {
        return disconnectionTimeout;
    }

    public void setDisconnectionTimeout(int timeout) {
        this.disconnectionTimeout = timeout;
    }

    public int getApduTimeout() {
        return apduTimeout;
    }

    public void setApduTimeout(int timeout) {
        this.apduTimeout = timeout;
    }

    public int getApduFragmentTimeout() {
        return apduFragmentTimeout;
    }

    public void setApduFragmentTimeout(int timeout) {
        this.apduFragmentTimeout = timeout;
    }

    public boolean shouldNegotiateMtu() {
        return negotiateMtu;
    }

    public void setNegotiateMtu(boolean negotiateMtu) {
        this.negotiateMtu = negotiateMtu;
    }
}
