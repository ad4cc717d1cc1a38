package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.ApduConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

public interface SecureElementConnection extends ApduConnection {

    /**
     * Open connection to the secure element.
     */
    void open();

    /**
     * Close connection to the secure element.
     */
    void close();

    /**
     * Query the status of the connection to the secure element.
     * @return True if connection is open, false if not.
     */
    boolean isConnectionOpen();

    /**
     * Selects the applet with the given AID and returns the card's response.
     */
    ApduResult select(byte[] aid) throws IOException;

    /**
     * Overload with a reset flag. Unlike the single-argument form, it can also throw ApiException.
     */
    ApduResult select(byte[] aid, boolean resetConnection) throws IOException, ApiException;

    /**
     * Get the type of secure element.
     * @return Type of secure element.
     */
    SecureElementType getSecureElementType();

    /**
     * Get the name of the secure element.
     * @return Name of the secure element.
     */
    String getName();

    /**
     * Get the security domain diversification data, stored in the secure element SSD.
     *
     * @return Security domain diversification data.
     */
    String getSsdDiversificationData();

    /**
     * Get the issuer id of the secure element.
     *
     * @return Issuer id.
     */
    String getIssuerId();

    /**
     * ASYNCHRONOUS only means the uninstall was issued, so the outcome is not known from this
     * return value.
     */
    UninstallResult uninstall(AsynchronousUninstallParameters params) throws ApiException;

    @Override
    ApduResult send(ApduCommand command) throws IOException;

    /**
     * Listeners are held by the connection. Callers pair this with unRegisterListener using the
     * same instance.
     */
    void registerListener(SecureElementListener listener);

    void unRegisterListener(SecureElementListener listener);

    public enum UninstallResult {
        /**
         * Uninstall succeeded.
         */
        OK,
        /**
         * Uninstall failed.
         */
        FAILED,
        /**
         * Feature not supported.
         */
        NOT_SUPPORTED,
        /**
         * Asynchronous uninstall issued.
         */
        ASYNCHRONOUS
    }

}
