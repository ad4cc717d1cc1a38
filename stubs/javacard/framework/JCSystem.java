/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.framework;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class JCSystem {
    public static final byte CLEAR_ON_RESET = 1;
    public static final byte CLEAR_ON_DESELECT = 2;

    private static final List<Transient> TRANSIENTS = new ArrayList<>();
    private static byte transactionDepth;

    private JCSystem() {
    }

    public static synchronized byte[] makeTransientByteArray(short length, byte event) {
        byte[] array = new byte[length];
        TRANSIENTS.add(new Transient(array, event));
        return array;
    }

    /**
     * Clears every live transient array made for the event (CLEAR_ON_RESET or CLEAR_ON_DESELECT).
     */
    public static synchronized void eraseTransientArray(byte event) {
        for (Iterator<Transient> it = TRANSIENTS.iterator(); it.hasNext(); ) {
            Transient t = it.next();
            byte[] array = t.array.get();
            if (array == null) {
                it.remove();
            } else if (t.event == event) {
                Arrays.fill(array, (byte) 0);
            }
        }
    }

    public static void beginTransaction() {
        if (transactionDepth != 0) {
            throw new SystemException((short) 2);
        }
        transactionDepth = 1;
    }

    public static void commitTransaction() {
        transactionDepth = 0;
    }

    public static void abortTransaction() {
        transactionDepth = 0;
    }

    public static byte getTransactionDepth() {
        return transactionDepth;
    }

    /**
     * Unreferenced objects are left to the garbage collector.
     */
    public static void requestObjectDeletion() {
    }

    private static final class Transient {
        private final WeakReference<byte[]> array;
        private final byte event;

        private Transient(byte[] array, byte event) {
            this.array = new WeakReference<>(array);
            this.event = event;
        }
    }
}
