package app.belnoren;

public class InitFlag {
    /**
     * Process-wide flag; this class only ever sets it to true.
     */
    public static boolean initialized = false;

    // Prevent instantiation from other classes
    private InitFlag() {
    }


    public static void markInitialized() {
        InitFlag.initialized = true;
    }
}
