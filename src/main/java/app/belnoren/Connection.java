/*
 * Byte-level link contract: open, reset, close, read and write single bytes, flush, and expose its
 * router and header.
 */
package app.belnoren;

public interface Connection {
    void closeLink();

    void flushBuffer();

    AppletRouter getPacketHandler();

    ResponseHeader getResponseHeader();

    void openLink();

    void resetLink();

    byte readByte();

    byte readStatusByte();

    void writeByte(byte value);
}
