/*
 * Receives HCE session opened, closed and info notifications, which HceConnectionCallback
 * delivers.
 */
package com.assaabloy.mobilekeys.api.hce;

public interface HceConnectionListener {

    void onHceSessionOpened();

    void onHceSessionClosed(int status);

    void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType type);
}
