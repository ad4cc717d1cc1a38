/*
 * Exposes a byte array as a PayloadSource, returning the same reference it was given.
 */
package app.belnoren;

public class ResponseBytes implements PayloadSource {

    private byte[] bytes;

    public ResponseBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getPayload() {
        return bytes;
    }
}
