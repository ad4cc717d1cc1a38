package app.belnoren;

/**
 * The RSSI a reader must reach for its proximity, seamless and motion ranges. An immutable
 * holder. No range checks are made, so zero or negative values pass through.
 */
public class RssiThresholds {

    private final int proximity;
    private final int seamless;
    private final int motion;

    public RssiThresholds(int proximity, int seamless, int motion) {
        this.proximity = proximity;
        this.seamless = seamless;
        this.motion = motion;
    }

    public int getProximity() {
        return proximity;
    }

    public int getSeamless() {
        return seamless;
    }

    public int getMotion() {
        return motion;
    }
}
