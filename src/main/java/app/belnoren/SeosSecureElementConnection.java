package app.belnoren;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emulated secure element connection that exchanges APDUs with a file system client and keeps the file contents in a session store.
 */
public class SeosSecureElementConnection implements SecureElementConnection {

	public static final String STRING_CONSTANT = StringDecoder.decodeChars("", '\u0012', '\u0004');

	private static final Logger log = LoggerFactory.getLogger(SeosSecureElementConnection.class);

	/** Handle to the file system */
	private final SeosFileSystemClient channel;

	/** This is the issuer identity which the SE connection is referencing */
	private final String issuerId;

	private final Set<SecureElementListener> listeners = new HashSet<>();
	
	private final StateStore sessionStore;
	
	private ApduResult selectResult;
	
	private boolean connectionOpen;
	
	/** A local handle to extract the file contents */
	private BaseApplet cacheStore;

	public SeosSecureElementConnection(SeosFileSystemClient fileSystemClient, StateStore sessionStore) {
		this(fileSystemClient, sessionStore, StringDecoder.decodeWithKeys("", '_', 'w', '\u0002'));
	}

	public SeosSecureElementConnection(SeosFileSystemClient fileSystemClient, StateStore sessionStore, String issuerId) {
		this.channel = fileSystemClient;
		this.issuerId = issuerId;
		this.sessionStore = sessionStore;
	}

	@Override
	public void open() {
		synchronized (this) {
			if (isConnectionOpen()) {
				throw new IllegalStateException(StringDecoder.decodeChars("", '\u00a6', '\u0002'));
			}

			log.debug(StringDecoder.decodeWithKeys("", '\u0007', '\u00d7', '\u0002'));

			initializeChannel();
			
			connectionOpen = true;
		}
	}

	@Override
	public synchronized void close() {
		byte[][] files = null;
		synchronized (this) {
			if (isConnectionOpen()) {
				log.debug(StringDecoder.decodeChars("", '/', '\0'));
				channel.disconnect();
				files = readFileBlocks();
				connectionOpen = false;
			} else {
				throw new IllegalStateException(StringDecoder.decodeChars("", 'm', '\u0005'));
			}
		}
		loadFileBlocks(files);
	}

	@Override
	public boolean isConnectionOpen() {
		
		return connectionOpen;
	}

	@Override
	public ApduResult select(byte[] aid, boolean resetConnection) throws IOException {
		ensureOpen();
		log.debug(StringDecoder.decodeWithKeys("", '\u0084', '<', '\u0001') + resetConnection);
		byte selectByte = resetConnection ? (byte) 0x81 : (byte) 0x00;
		channel.setLifecycleState(selectByte);
		selectResult = channel.selectSeosApplet();
		return selectResult;
	}

	@Override
	public ApduResult select(byte[] aid) throws IOException {
		ensureOpen();
		return select(aid, false);
	}

	@Override
	public SecureElementType getSecureElementType() {
		return SecureElementType.EMULATED;
	}

	@Override
	public String getName() {
		return StringDecoder.decodeWithKeys("", '\r', ' ', '\0');
	}

	@Override
	public String getIssuerId() {
		return issuerId;
	}

	@Override
	public String getSsdDiversificationData() {
		return null;
	}

	@Override
	public UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
		try {
			// Erase content on the filesystem
			channel.resetFileSystem();
			// And the stored session state
			resetSession();
			return UninstallResult.OK;

		} catch (IOException e) {

		}
		return UninstallResult.FAILED;
	}

	@Override
	public ApduResult send(ApduCommand command) throws IOException {
		ensureOpen();

		// An application issues a SELECT APDU with the applet AID
		if (command.isSelectAid()) {
			// Selecting the SEOS applet answers with the result of the last select
			if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
				log.debug(StringDecoder.decodeChars("", 'W', '\u0001'));
				return selectResult;
			} else {
				// Any other AID is reported as not found
				log.debug(StringDecoder.decodeChars("", ';', '\u0003'));
				return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
			}
		}

		return channel.transmit(command);
	}

	@Override
	public void registerListener(SecureElementListener listener) {
		listeners.add(listener);
	}

	@Override
	public void unRegisterListener(SecureElementListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean requiresSelectAid() {
		return false;
	}

	/**
	 * @return true when the file system client has been initialized
	 */
	public boolean isChannelReady() {
		return channel.isInitialized();
	}

	private byte[][] readFileBlocks() {
		byte[][] files = null;
		if (sessionStore != null) {
			files = new byte[cacheStore.getSlotCount()][];
			files[0] = new byte[BaseApplet.SMALL_SLOT_SIZE];
			cacheStore.readSlotInto((short) 0, (short) 0, files[0]);
			for (int i = 1; i < files.length; i++) {
				files[i] = new byte[BaseApplet.MAX_SLOT_SIZE];
				cacheStore.readSlotInto((short) i, (short) 0, files[i]);
			}
		}
		return files;
	}

	private void loadFileBlocks(byte[][] files) {
		boolean success = sessionStore.saveState(files);
		if (success) {
			notifyListeners();
		}
	}

	/**
	 * Clears the stored session state and notifies the listeners
	 */
	private void resetSession() {
		sessionStore.clearState();
		notifyListeners();
	}

	private void ensureOpen() {
		if (!isConnectionOpen()) {
			log.warn(StringDecoder.decodeWithKeys("", 'F', '\u001c', '\0'));
			throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
		}
	}

	private void notifyListeners() {
		for (SecureElementListener l : listeners) {
			l.onSecureElementChange();
		}
	}

	private void initializeChannel() {
		if (!channel.isInitialized()) {
			channel.initialize(KeyMaterial.getSeedKeyC(), sessionStore.loadState());
		}
		cacheStore = channel.getFileSystemApplet();
	}
	
}
