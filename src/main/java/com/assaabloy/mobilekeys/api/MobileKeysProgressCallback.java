package com.assaabloy.mobilekeys.api;

/**
 * A callback that also hears the steps of a job as they happen.
 */
public interface MobileKeysProgressCallback extends MobileKeysCallback {
    void handleMobileKeysTransactionProgress(ProgressEvent event);
}
