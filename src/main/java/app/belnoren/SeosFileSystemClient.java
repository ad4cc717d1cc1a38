package app.belnoren;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import javacard.framework.AID;

public class SeosFileSystemClient {

	private static final AID seosAppletAid = new AID(SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);
	private static final AID fileSystemAppletAid = new AID(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
	private static final AppletInstaller seosAppletInstaller;
	private static final AppletInstaller fileSystemAppletInstaller;
	private final AppletRegistry registry;
	private final BlockSource credentials;
	private boolean initialized;

	static {
		seosAppletInstaller = new AppletInstaller() {
			@Override
			public void install(byte[] buffer, Short offset, Byte length) {
				SeosApplet.createApplet(buffer, offset.shortValue(), length.byteValue());
			}
		};

		fileSystemAppletInstaller = new AppletInstaller() {
			@Override
			public void install(byte[] buffer, Short offset, Byte length) {
				SecureChannelApplet.installApplet(buffer, offset.shortValue(), length.byteValue());
			}
		};
	}

	public SeosFileSystemClient(BlockSource credentials) {
		this(new AppletRegistryImpl(), credentials);
	}

	public SeosFileSystemClient(AppletRegistry registry, BlockSource credentials) {
		this.registry = registry;
		this.credentials = credentials;
	}

	public void initialize(KeyMaterial keyMaterial, StoredState storedState) {
		registry.installAppletWithParams(fileSystemAppletAid, fileSystemAppletInstaller, keyMaterial.getKeySuffix(), (short) 0, (byte) keyMaterial.getKeySuffix().length);
		AID appletAid = registry.findApplet(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
		SecureChannelApplet secureChannelApplet = (SecureChannelApplet) registry.getApplet(appletAid);
		secureChannelApplet.loadPackageData(storedState, this.credentials);

		byte[] installParams = keyMaterial.getHeaderedKey(storedState.isHeaderedKey());
		registry.installAppletWithParams(seosAppletAid, seosAppletInstaller, installParams, (short) 0, (byte) installParams.length);

		this.initialized = true;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public ApduResult selectSeosApplet() {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u00ed', '\0'));
		} else {
			PayloadSource payload = this.registry.selectApplet(seosAppletAid);
			return new ApduResult(payload.getPayload());
		}
	}

	public void disconnect() {
		this.registry.reset();
	}

	public ApduResult transmit(ApduCommand command) throws IOException {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u008b', '\u0000'));
		} else {
			PayloadSource result = this.registry.processCommand(new CommandApdu(command.toBytes()));
			return new ApduResult(result.getPayload());
		}
	}

	public void resetFileSystem() throws IOException {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u00df', '\u0005'));
		} else {
			this.selectSeosApplet();
			this.transmit(SeosApduFactory.clearFileSystemCommand());
			this.transmit(SeosApduFactory.initializeFileSystemCommand(KeyMaterial.getSeedKeyC().copyKey()));
			this.registry.reset();
		}
	}

	public void close() throws IOException {
		this.registry.reset();
		this.registry.deselectAll();
		this.initialized = false;
	}

	public BaseApplet getFileSystemApplet() {
		if (!this.initialized) {
			throw new SecureElementException(StringDecoder.decodeChars("", '\u001b', '\u0002'));
		} else {
			AID aid = this.registry.findApplet(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
			return (BaseApplet) this.registry.getApplet(aid);
		}
	}

	public void setLifecycleState(byte state) {
		this.registry.setLifecycleState(state);
	}


}
