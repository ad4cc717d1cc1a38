/*
 * Smooths a stream of readings by moving a running value a fixed fraction of the way toward each
 * new reading, keeping only whole numbers.
 */
package com.assaabloy.mobilekeys.api.ble.util.filter;

/**
 * ArmaSignalFilter used for filtering readings with a weighting coefficient
 */
public class ArmaSignalFilter implements SignalFilter {

    private double armaMeasurement;
    private double armaSpeed;
    private boolean isInitialized = false;

    private static double DEFAULT_ARMA_SPEED = 0.25;

    public ArmaSignalFilter() {
        this(DEFAULT_ARMA_SPEED);
    }

    /**
     *
     * @param speed numbers between 0.0 to 1.0 where 1 equals no attenuation
     */
    public ArmaSignalFilter(double speed) {
        // Clamps speed into the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        speed = Math.max(speed, 0.0);
        speed = Math.min(speed, 1.0);
        this.armaSpeed = speed;
    }

    @Override
    public double filter(double measurement) {
        if (!isInitialized) {
            armaMeasurement = measurement;
            isInitialized = true;
        }

        // With speed 0.25, a first reading of -60 seeds -60. Then -80 gives -60 - 0.25*20 = -65,
        // and -70 gives -66.25, which intValue truncates toward zero to -66.
        armaMeasurement = Double.valueOf(armaMeasurement - (armaSpeed * (armaMeasurement - measurement))).intValue();

        return (int)armaMeasurement;
    }
}
