/*
 * Passes incoming command APDUs to a MobileKeys reader session and returns each result as an
 * ApduResponse that pairs raw bytes with a status word. openSession must run before processApdu;
 * until it does, processApdu throws with FILE_NOT_FOUND. A select for any AID in the Seos range is
 * sent to the Seos applet AID instead, and all other commands go through unchanged. closeSession
 * closes and clears the session, so a later openSession opens a new one.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SeosApduProcessor wraps the ReaderSession
 * and throws proper exceptions with mapped
 * ISO7816 response status words.
 */
public class SeosApduProcessor {

    private static final Logger log = LoggerFactory.getLogger(SeosApduProcessor.class);

    /**
     * Null while closed: openSession sets it, closeSession clears it, and processApdu refuses to
     * run while it is null.
     */
    private ReaderSession session;
    private final MobileKeys mobileKeys;

    public SeosApduProcessor(MobileKeys mobileKeys) {
        this.mobileKeys = mobileKeys;
    }

    /**
     * Processes a received command APDU.
     * <p>
     * NOTE: Runtime exceptions raised while processing
     * are not propagated; they are answered with a
     * WRONG_LENGTH status word instead.
     *
     * @param apduBytes The command APDU that is being sent to the SEOS applet.
     * @return An APDU response from the SEOS applet.
     */
    public ApduResponse processApdu(byte[] apduBytes) throws StatusWordException {
        log.debug("Received apdu: " + HexUtils.toHex(apduBytes));
        if (session == null) {
            throw new StatusWordException("No valid Seos session", StatusWord.FILE_NOT_FOUND);
        }
        try {
            ApduCommand apduCommand = ApduCommand.parse(apduBytes);
            ApduResult resAsync;

            if (apduCommand.isSelectAid()) {
                // check if we support the requested AID
                byte[] requestedAid = apduCommand.getData();
                // An unsupported AID gets a FILE_NOT_FOUND response rather than an exception, and
                // nothing is sent to the session.
                if (!ApduUtils.isSeosAid(requestedAid)) {
                    log.warn("Select with invalid AID: {}, not in the Seos HCE AID range", HexUtils.toHex(requestedAid));
                    return new ApduResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND);
                }

                // any AID in the Seos range selects the Seos applet
                resAsync = transmit(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));

                // if success
                if (resAsync.status() == StatusWord.NO_ERROR) {
                    // On success the applet's select reply is replaced by one that
                    // ApduUtils.wrapResponse builds from the requested AID; any other status is
                    // returned as the applet gave it.
                    resAsync = ApduUtils.wrapResponse(requestedAid);
                }
            } else {
                resAsync = transmit(apduCommand);
            }

            String responseAsHex = resAsync.toHexString();
            log.debug("Response: {}", responseAsHex);
            // The result is turned into raw bytes by a round trip through its hex string.
            return new ApduResponse(HexUtils.toBytes(responseAsHex), resAsync.status());

        } catch (RuntimeException e) {
            log.error("Failed to process command: {}", HexUtils.toHex(apduBytes), e);
            return new ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH);
        }
    }

    public void openSession() throws StatusWordException {
        try {
            // Calling this again while a session exists keeps that session instead of opening a
            // second one.
            if (session == null) {
                log.debug("openSeosSession()");
                session = mobileKeys.openReaderSession();
            }
        } catch (MobileKeysException e) {
            // Both failure kinds are reported with StatusWord.UNKNOWN, and the session field stays
            // null.
            throw new StatusWordException("Failed to open reader APDU session", e, StatusWord.UNKNOWN);
        } catch (RuntimeException e) {
            throw new StatusWordException("Runtime exception, failed to open reader APDU session", e, StatusWord.UNKNOWN);
        }
    }

    public void closeSession() {
        if (session != null) {
            log.debug("closeSeosSession()");
            session.close();
            // Clearing the field lets the next openSession create a fresh session; until then
            // processApdu throws.
            session = null;
        }
    }

    private ApduResult transmit(ApduCommand apdu) throws StatusWordException {
        // Only processApdu calls this, and only after its null check, so session is non-null here.
        return session.process(apdu);
    }

    public boolean isSessionOpen() {
        // A session object that reports itself closed counts as not open; openSession checks only
        // for null, so it keeps such a session.
        return (session != null && session.isSessionOpen());
    }

    /**
     * Calls MobileKeys directly; the reader session is not used.
     */
    public void scheduleReadback() {
        mobileKeys.scheduleReadback();
    }


    /**
     * Mutable result holder; for an unsupported AID or a runtime failure, data holds only the
     * status word bytes.
     */
    public static class ApduResponse {
        private byte[] data;
        private StatusWord status;

        /**
         * The array reference is stored without copying, so later changes by the caller show
         * through getResponse.
         */
        public ApduResponse(byte[] data, StatusWord status) {
            this.data = data;
            this.status = status;
        }

        public byte[] getResponse() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public StatusWord getStatusWord() {
            return status;
        }

        public void setStatus(StatusWord status) {
            this.status = status;
        }
    }
}
