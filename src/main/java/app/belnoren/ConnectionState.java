/*
 * Lists the connection states, each marked terminal or not; only CLOSED and TIMEOUT are terminal.
 * fromName needs the exact constant name and otherwise throws IllegalArgumentException from
 * valueOf.
 */
package app.belnoren;

/**
 * The states a connection may be in.
 */
public enum ConnectionState {
    CONNECTING(false),
    CONNECTED(false),
    DISCOVERED(false),
    SUBSCRIBING(false),
    RECEIVE(false),
    TRANSMIT(false),
    DISCONNECTED(false),
    CLOSED(true),
    TIMEOUT(true);

    private final boolean terminal;

    public static ConnectionState fromName(String name) {
        return ConnectionState.valueOf(name);
    }

    ConnectionState(boolean terminal) {
        this.terminal = terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }
}
