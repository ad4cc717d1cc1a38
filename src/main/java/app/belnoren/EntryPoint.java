package app.belnoren;

/**
 * The secure element runtime's readiness. The storage classes reach initialize by reflection
 * before they touch stored data; the applets check ensureReady before they use it.
 */
public final class EntryPoint {
    private EntryPoint() {
    }

    public static void initialize() {
        InitFlag.markInitialized();
    }

    public static void ensureReady() {
        if (!InitFlag.initialized) {
            throw new IllegalStateException("Secure element runtime is not initialized");
        }
    }
}
