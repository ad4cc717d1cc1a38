package app.belnoren;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;

public interface SecureElementService {
	/**
	 *    Gets the AID.
	 * @return the AID
	 */
	byte[] getAid();

	/**
	 *    Gets the product name.
	 */
	String getProductName();

	/**
	 *    Gets the vendor name.
	 */
	String getVendorName();

	ApduSequenceResult runScript(ApduScript script);

	ApduSequenceResult runServerScript(ApduScript script);

	/**
	 *    Opens a session
	 * @return seos session
	 */
	Session openSession(SessionParameters sessionParams) throws SessionException;

	/**
	 *    Opens a reader session
	 */
	ReaderSession openReaderSession(byte[] readerKey, boolean disableLogging);

	SecureElementConnection.UninstallResult uninstallAsync(final AsynchronousUninstallParameters uninstallParameters);

	SecureElementType getSecureElementType();
}
