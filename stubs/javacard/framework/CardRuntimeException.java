/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.framework;

public class CardRuntimeException extends RuntimeException {
    private final short reason;

    public CardRuntimeException(short reason) {
        super("Card runtime exception, reason " + Integer.toHexString(reason & 0xFFFF));
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }

    public static void throwIt(short reason) {
        throw new CardRuntimeException(reason);
    }
}
