/*
 * Reads one-time password data from a SEOS profile on a secure element for a single mobile key.
 * Each public method opens its own session, which selects the key's ADF by its OID with a disabled
 * privacy keyset for KEY_0. It then runs one get-object command, checks the result with
 * CommandResultChecker, and closes the session in a finally block. The two methods differ only in
 * which object they request and how they convert the response: a formatted OTP string or a numeric
 * counter.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

/**
 * Can be used to read One Time Password (OTP) on an OTP SEOS profile.
 *
 */
public class SeosOtpReader {

    private final SecureElementService secureElement;
    private final MobileKey mobileKey;

    public SeosOtpReader(final SecureElementService secureElement, final MobileKey mobileKey) {
        this.secureElement = secureElement;
        this.mobileKey = mobileKey;
    }

    /**
     * Generates a one-time password.
     *
     * @return Otp string.
     * @throws SessionException when failing
     */
    public String generateOtp() throws SessionException {
        // Declared outside the try so the finally block can close it; it stays null if building
        // the parameters or opening the session throws, which is why the close is guarded.
        Session session = null;
        try {
            SessionParameters sessionParameters = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                    .build();
            session = secureElement.openSession(sessionParameters);
            CommandResult res = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            CommandResultChecker.checkResult(res, "");

            // A result that passes the check but carries no response data is reported as a
            // SeosOtpException that names the key.
            if (res.hasResponseData()) {
                return ((OtpValue) res.responseData()).formatted();
            } else {
                throw new SeosOtpException("Permission denied for generating OTP for key " + mobileKey);
            }

        } finally {
            if (session != null) {
                // Runs on the return path and on every exception path, so no session is left open
                // after the call.
                session.close();
            }
        }
    }

    /**
     * Reads current one-time password counter value.
     *
     * @return value of OTP counter
     * @throws SessionException when failing
     */
    public long readOtpCounter() throws SessionException {
        Session session = null;
        try {
            SessionParameters sessionParameters = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                    .build();
            session = secureElement.openSession(sessionParameters);
            // Same flow as generateOtp; only the requested object and the cast of the response
            // differ.
            CommandResult res = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            CommandResultChecker.checkResult(res, "");

            if (res.hasResponseData()) {
                return ((OtpCounter) res.responseData()).counter();
            } else {
                throw new SeosOtpException("Permission denied for generating OTP for key " + mobileKey);
            }

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
