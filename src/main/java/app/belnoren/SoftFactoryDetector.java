/*
 * Reports the soft in-memory factory as absent when loading its class by name throws
 * ClassNotFoundException.
 */
package app.belnoren;

public final class SoftFactoryDetector {

    public static boolean isSoftInMemoryFactoryAbsent() {
        try {
            Class.forName("com.assaabloy.mobilekeys.api.internal.soft.SoftInMemoryFactory");
        } catch (ClassNotFoundException e) {
            return true;
        }
        return false;
    }

    private SoftFactoryDetector() {

    }
}
