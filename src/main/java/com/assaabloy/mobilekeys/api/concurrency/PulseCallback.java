package com.assaabloy.mobilekeys.api.concurrency;

/**
 * Called on each beat of a Pulse.
 */
public interface PulseCallback<T> {
    void onPulsation(T value);
}
