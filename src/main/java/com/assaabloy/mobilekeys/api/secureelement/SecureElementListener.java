package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Hears that the secure element's content changed.
 */
public interface SecureElementListener {
    void onSecureElementChange();
}
