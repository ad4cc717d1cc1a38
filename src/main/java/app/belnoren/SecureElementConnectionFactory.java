/*
 * Builds a Seos secure element connection from a new file system client, applet registry, block
 * buffer and session state holder, with an optional storage path. Each create call reads the
 * public static counters and may rewrite them, but they are never passed to the connection.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Convenience methods for creating a Secure Element connection.
 */
public final class SecureElementConnectionFactory {
    public static int stateCounter = 58;

    public static int stateOne = 1;

    public static int stateZero = 0;

    public static int stateTwo = 2;

    private SecureElementConnectionFactory() {
    }

    public static SecureElementConnection create() {
        SecureElementConnection connection = new SeosSecureElementConnection(new SeosFileSystemClient(new AppletRegistryImpl(), new BlockBuffer()), new SessionStateHolder());
        // With the initial values, 58 * (58 + 1) % 2 is 3422 % 2 = 0, so case 0 runs and nothing
        // changes.
        switch (stateCounter * (stateCounter + stateOne) % getModulus()) {
            case 0: {
                break;
            }
            default: {
                stateCounter = getStateValue();
                stateOne = 42;
                break;
            }
        }
        return connection;
    }

    public static int getModulus() {
        return 2;
    }

    public static int getStateValue() {
        return 57;
    }

    public static SecureElementConnection create(String storagePath) {
        SecureElementConnection connection = new SeosSecureElementConnection(new SeosFileSystemClient(new AppletRegistryImpl(), new BlockBuffer()), new SessionStateHolder(), storagePath);
        // With the initial values, (58 + 1) * 58 % 2 is also 0, which matches stateZero, so the
        // fields stay as they are.
        if ((stateCounter + getOffset()) * stateCounter % stateTwo != stateZero) {
            stateCounter = 27;
            stateZero = getStateValue();
        }
        return connection;
    }

    public static int getOffset() {
        return 1;
    }

}
