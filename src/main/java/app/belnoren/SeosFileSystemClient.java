package app.belnoren;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import javacard.framework.AID;

public class SeosFileSystemClient {

	private static final AID fileSystemAid = new AID(SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);
	private static final AID fileSystemAidCopy = new AID(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
	private static final ResponseHandler sendHandler;
	private static final ResponseHandler receiveHandler;
	private final AppletRegistry connection;
	private final BlockSource credentials;
	private boolean initialized;

	static {
		sendHandler = new ResponseHandler() {
			@Override
			public void onResponse(byte[] source, Short value, Byte result) {
				SecureChannelApplet2.createApplet(source, value.shortValue(), result.byteValue());
			}
		};

		receiveHandler = new ResponseHandler() {
			@Override
			public void onResponse(byte[] source, Short value, Byte result) {
				SecureChannelApplet.installApplet(source, value.shortValue(), result.byteValue());
			}
		};
	}

	public SeosFileSystemClient(BlockSource credentials) {
		this(new AppletRegistryImpl(), credentials);
	}

	public SeosFileSystemClient(AppletRegistry connection, BlockSource credentials) {
		this.connection = connection;
		this.credentials = credentials;
	}

	public void initialize(KeyMaterial keyMaterial, ApduExchange apduExchange) {
		connection.installAppletWithParams(fileSystemAidCopy, receiveHandler, keyMaterial.getKeySuffix(), (short) 0, (byte) keyMaterial.getKeySuffix().length);
		AID appletAid = connection.findApplet(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
		SecureChannelApplet secureChannelApplet = (SecureChannelApplet) connection.getApplet(appletAid);
		secureChannelApplet.loadPackageData(apduExchange, this.credentials);

		byte[] installParams = keyMaterial.getHeaderedKey(apduExchange.isHeaderedKey());
		connection.installAppletWithParams(fileSystemAid, sendHandler, installParams, (short) 0, (byte) installParams.length);

		this.initialized = true;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public ApduResult fetchResult() {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u00ed', '\0'));
		} else {
			PayloadSource payload = this.connection.getAppletSession(fileSystemAid);
			return new ApduResult(payload.getPayload());
		}
	}

	public void disconnect() {
		this.connection.reset();
	}

	public ApduResult transmit(ApduCommand command) throws IOException {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u008b', '\u0000'));
		} else {
			PayloadSource x = this.connection.closeSession(new ApduCommand2(command.toBytes()));
			return new ApduResult(x.getPayload());
		}
	}

	public void resetFileSystem() throws IOException {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u00df', '\u0005'));
		} else {
			this.fetchResult();
			this.transmit(SeosApduFactory.clearFileSystemCommand());
			this.transmit(SeosApduFactory.initializeFileSystemCommand(KeyMaterial.getSeedKeyC().copyKey()));
			this.connection.reset();
		}
	}

	public void close() throws IOException {
		this.connection.reset();
		this.connection.deselectAll();
		this.initialized = false;
	}

	public BaseApplet getFileSystemApplet() {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u001b', '\u0002'));
		} else {
			AID aid = this.connection.findApplet(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
			return (BaseApplet) this.connection.getApplet(aid);
		}
	}

	public void writeByte(byte state) {
		this.connection.setLifecycleState(state);
	}


}
