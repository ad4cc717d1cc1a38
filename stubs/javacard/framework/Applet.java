/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.framework;

import app.belnoren.AppletRegistryImpl;

public abstract class Applet {
    public abstract void process(APDU apdu) throws ISOException;

    public boolean select() {
        return true;
    }

    public void deselect() {
    }

    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        return null;
    }

    /**
     * Registers this applet under the AID at bArray[bOffset], bLength bytes long.
     */
    protected final void register(byte[] bArray, short bOffset, byte bLength) {
        AppletRegistryImpl.installing().installApplet(new AID(bArray, bOffset, bLength), this);
    }

    protected final boolean selectingApplet() {
        return AppletRegistryImpl.installing().isActive(this);
    }
}
