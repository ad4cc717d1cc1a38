package app.belnoren;

import javacard.framework.JCSystem;

/**
 * The transaction an applet left open when its selection changed.
 */
public final class SessionGuard {
    private SessionGuard() {
    }

    public static byte getDepth() {
        return JCSystem.getTransactionDepth();
    }

    public static void reset() {
        JCSystem.abortTransaction();
    }
}
