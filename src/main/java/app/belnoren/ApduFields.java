package app.belnoren;

/**
 * Getters for the payload bytes and the byte, int and short fields of an APDU.
 */
public interface ApduFields {
    byte[] getPayload();
    byte getKind();
    byte getStatus();
    byte getFlags();
    byte getMode();
    int getCount();
    short getShortValue();
}
