package com.assaabloy.mobilekeys.api.ble.util.filter;

/**
 * Smooths a signal one sample at a time.
 */
public interface SignalFilter {
    double filter(double value);
}
