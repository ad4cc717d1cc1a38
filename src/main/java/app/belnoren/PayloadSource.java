package app.belnoren;

/**
 * Supplies a response as raw bytes, such as the output of an applet session.
 */
public interface PayloadSource {

    /**
     * Get the response buffer.
     *
     * @return Output message buffer
     */
    byte[] getPayload();

}
