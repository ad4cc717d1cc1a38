/*
 * Stand-in for the Seos card applet that the SDK installs in its secure element at the Seos AID.
 * It is a device's applet, so only its installation and its answer to a SELECT are here.
 */
package app.belnoren;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;

public class SeosApplet extends Applet {
    private static final short SW_INS_NOT_SUPPORTED = 0x6D00;

    public static void createApplet(byte[] buffer, short offset, byte length) {
        new SeosApplet().register(buffer, (short) (offset + 1), buffer[offset]);
    }

    /**
     * Answers its selection with no data; any other command is not supported.
     */
    @Override
    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        ISOException.throwIt(SW_INS_NOT_SUPPORTED);
    }
}
