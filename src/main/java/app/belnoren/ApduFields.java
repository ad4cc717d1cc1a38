/*
 * Read-only accessors for an APDU command's header bytes, payload and lengths.
 */
package app.belnoren;

public interface ApduFields {
    byte[] getPayload();
    byte getIns();
    byte getP1();
    byte getP2();
    byte getCla();
    int getLc();
    short getLe();
}
