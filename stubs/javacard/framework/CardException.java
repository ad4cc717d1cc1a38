/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.framework;

public class CardException extends Exception {
    private final short reason;

    public CardException(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}
