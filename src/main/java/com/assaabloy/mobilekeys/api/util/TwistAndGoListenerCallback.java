package com.assaabloy.mobilekeys.api.util;

/**
 * Hears the twist of the wrist that asks for an opening.
 */
public interface TwistAndGoListenerCallback {
    void onTwistAndGoDetected();
}
