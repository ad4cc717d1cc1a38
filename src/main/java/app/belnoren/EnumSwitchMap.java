package app.belnoren;

public class EnumSwitchMap {
    public static int seed = 16;
    public static int step = 1, modulus = 2;

    // updates the static counters once when the class is initialised
    static {
        // With the starting values, 16 * 17 % 2 is 0, so the default branch is skipped.
        switch (seed * (seed + step) % modulus) {
            case 0: break;
            default:
                seed = computeSeed();
                step = 53;
        }
    }

    public static int computeSeed() { return 74; }
}
