package com.assaabloy.mobilekeys.api;

/**
 * Hears that the endpoint (1), its keys (2) or both (3) changed.
 */
public interface MobileKeysListener {
    void onMobileKeysChanged(int type);
}
