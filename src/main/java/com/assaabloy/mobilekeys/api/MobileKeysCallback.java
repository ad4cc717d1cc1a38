package com.assaabloy.mobilekeys.api;

/**
 * Hears how an asynchronous MobileKeys job ended; called on the main thread.
 */
public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException exception);
}
