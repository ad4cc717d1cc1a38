package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;

import java.util.List;

/**
 * Main interface of the Mobile Keys API.
 */
@SuppressWarnings("WeakerAccess")
public interface MobileKeys {

    /**
     * Interface fields are implicitly public static final, so this is built once and shared by
     * every caller. It selects the GDF and uses GenesisPrivacyKeyset.
     */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder()
            .setSelection(Select.selectGdf())
            .setPrivacyKeyset(new GenesisPrivacyKeyset())
            .build();

    /**
     * Update and sync endpoint and perform necessary activities for application startup.
     *
     * @param callback to notify with sync status
     * @param props    application properties
     */
    void applicationStartup(MobileKeysCallback callback,
                            ApplicationProperty... props);

    /**
     * Check connectivity, update and sync endpoint.
     *
     * @param callback to notify with sync status
     */
    void endpointUpdate(MobileKeysCallback callback);

    /**
     * Setup an endpoint using a given invitation code and additional data.
     *
     * @param callback       to notify with setup status
     * @param invitationCode a string containing the invitation code
     * @param props          application properties
     */
    void endpointSetup(MobileKeysCallback callback,
                       String invitationCode,
                       ApplicationProperty... props);

    /**
     * Check if endpoint setup has been completed.
     *
     * @return true if completed, false otherwise
     * @throws MobileKeysException if state could not be determined
     */
    boolean isEndpointSetupComplete() throws MobileKeysException;

    /**
     * Open a new session with the SEOS Admin Applet.
     * <p/>
     * The session must be closed to free resources once it is no longer needed.
     *
     * @param parameters session parameters
     * @return a new SEOS session
     * @throws MobileKeysException if communication to endpoint could not be started,
     *                             e.g. endpoint not connected
     */
    Session openSeosAccessApiSession(SessionParameters parameters)
            throws MobileKeysException, SessionException;

    /**
     * Get a new reader session object.
     *
     * @return a new ReaderSession object
     * @throws MobileKeysException if communication to endpoint could not be started,
     *                             e.g. endpoint not connected
     */
    ReaderSession openReaderSession() throws MobileKeysException;

    /**
     * Schedule a readback.
     */
    void scheduleReadback();

    /**
     * List available mobile keys.
     *
     * @return a list of matching mobile keys
     * @throws MobileKeysException if key list could not be read
     */
    List<MobileKey> listMobileKeys() throws MobileKeysException;

    /**
     * Get endpoint details.
     *
     * @return endpoint details
     * @throws MobileKeysException if state could not be determined
     */
    EndpointInfo getEndpointInfo() throws MobileKeysException;

    /**
     * Request SEOS to generate OTP (One-Time Password).
     *
     * @param key for which to generate OTP
     * @return generated OTP
     * @throws MobileKeysException if password could not be generated
     */
    String generateOtp(MobileKey key) throws MobileKeysException;

    /**
     * Request SEOS for OTP (One-Time Password) counter value.
     *
     * @param key which OTP is to be counted
     * @return OTP counter value
     * @throws MobileKeysException if OTP counter value could not be read
     */
    long getOtpCounter(MobileKey key) throws MobileKeysException;

    /**
     * Activate mobile key.
     *
     * @param mobileKey to be activated
     * @throws MobileKeysException if mobile key could not be activated
     */
    void activateKey(MobileKey mobileKey) throws MobileKeysException;

    /**
     * Deactivate a Mobile Key.
     *
     * @param key the Mobile Key to be deactivated
     * @throws MobileKeysException if any part of the operation failed
     */
    void deactivateKey(MobileKey key) throws MobileKeysException;

    /**
     * Add listener to listen to mobile keys and reader notifications.
     *
     * @param listener to notify
     */
    void addListener(MobileKeysListener listener);

    /**
     * Remove listener.
     *
     * @param listener to be removed
     */
    void removeListener(MobileKeysListener listener);
}
