package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;

import app.belnoren.HttpClient;
import app.belnoren.HttpException;
import app.belnoren.UrlConnectionHttpClient;

/**
 * Helper class for asynchronous uninstall.
 */
public final class AsynchronousUninstallHelper {

    /**
     * Holds only a static method and cannot be instantiated.
     */
    private AsynchronousUninstallHelper() {
    }

    /**
     * Acknowledge that uninstall operation has been completed.
     *
     * @param p parameters for acknowledgement
     * @throws MobileKeysException in case acknowledgement could not be completed
     */
    public static void acknowledgeUninstall(AsynchronousUninstallParameters p)
            throws MobileKeysException
    {
        try {
            // A reply that arrives but reports an error maps to UNKNOWN_ERROR. A failed transport
            // (HttpException) maps to SERVER_COMMUNICATION_FAILED, so callers can tell them apart.
            if (!new UrlConnectionHttpClient().request(
                p.url(),
                p.content(),
                HttpClient.HttpMethod.POST).isSuccessful()) {
                throw new MobileKeysException(InternalErrorCode.UNKNOWN_ERROR);
            }
        } catch (HttpException ex) {
            throw new MobileKeysException(InternalErrorCode.SERVER_COMMUNICATION_FAILED);
        }
    }
}
