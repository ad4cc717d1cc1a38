package app.belnoren;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * The SDK's applet runtime behind the AppletRegistry interface: an AppletRouter that installs,
 * selects and runs the applets in memory.
 */
public class AppletRegistryImpl implements AppletRegistry {
    private static final byte[] FILE_NOT_FOUND = {(byte) 0x6A, (byte) 0x82};
    private static final byte RESET_CONNECTION = (byte) 0x81;
    private static AppletRouter installing;

    private final AppletRouter router = new AppletRouter();

    /**
     * The router that applets register with: the one whose install ran last.
     */
    public static AppletRouter installing() {
        return installing;
    }

    @Override
    public AID installApplet(AID aid, AppletInstaller installer) throws SystemException {
        return installAppletWithParams(aid, installer, new byte[0], (short) 0, (byte) 0);
    }

    /**
     * Registers the AID, then has the handler create the applet from Java Card install data:
     * the AID (length first), one byte of control information and the install parameters.
     */
    @Override
    public AID installAppletWithParams(AID aid, AppletInstaller installer, byte[] dataBuffer, short dataOffset,
                                       byte dataLength) throws SystemException {
        router.register(aid, installer);
        byte[] aidBytes = new byte[16];
        byte aidLength = aid.getBytes(aidBytes, (short) 0);
        byte[] install = new byte[aidLength + 4 + dataLength];
        install[0] = aidLength;
        System.arraycopy(aidBytes, 0, install, 1, aidLength);
        install[aidLength + 1] = 1;
        install[aidLength + 3] = dataLength;
        System.arraycopy(dataBuffer, dataOffset, install, aidLength + 4, dataLength);
        installing = router;
        installer.install(install, (short) 0, (byte) install.length);
        return aid;
    }

    /**
     * Selects the applet; an AID with no applet that takes the selection answers 6A82.
     */
    @Override
    public PayloadSource selectApplet(AID appletAID) throws SystemException {
        PayloadSource selected = router.selectApplet(appletAID);
        return selected != null ? selected : new ResponseBytes(FILE_NOT_FOUND);
    }

    @Override
    public PayloadSource selectByCommand(ApduFields command) {
        return router.selectByCommand(command);
    }

    @Override
    public PayloadSource processCommand(ApduFields command) throws SystemException {
        return router.processCommand(command);
    }

    /**
     * Ends the selection and clears the transient data; the applets stay installed.
     */
    @Override
    public void reset() {
        router.resetSession();
    }

    @Override
    public void deselectAll() {
        Applet selected = router.getApplet(router.getSelectedAid());
        if (selected != null) {
            selected.deselect();
        }
        router.setSelectedAid(null);
    }

    @Override
    public AID findApplet(byte[] buffer, short offset, byte length) {
        return router.findAid(buffer, offset, length);
    }

    @Override
    public Applet getApplet(AID aid) {
        return router.getApplet(aid);
    }

    /**
     * 0x81 asks for a reset of the connection before the next selection.
     */
    @Override
    public void setLifecycleState(byte stateId) {
        if (stateId == RESET_CONNECTION) {
            router.resetSession();
        }
    }
}
