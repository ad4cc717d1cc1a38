package com.assaabloy.mobilekeys.api.detector;

/**
 * Finds the secure elements a SecureElementManager offers.
 */
public interface SecureElementDetector {
}
