package app.belnoren;

/**
 * The header of a response that a Connection has read.
 */
public interface ResponseHeader {
}
