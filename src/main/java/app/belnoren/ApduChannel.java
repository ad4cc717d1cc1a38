package app.belnoren;

/**
 * Transport for APDU commands; transmit takes a batch of encoded commands.
 */
public interface ApduChannel {
    ApduExchange getSession();
    boolean transmit(byte[][] command);
    void close();
}
