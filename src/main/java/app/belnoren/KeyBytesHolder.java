package app.belnoren;

public class KeyBytesHolder implements PayloadSource {

    private byte[] keyBytes;

    public KeyBytesHolder(byte[] keyBytes) {
        // The same array reference is stored and returned, so the caller's later changes show
        // through.
        this.keyBytes = keyBytes;
    }

    @Override
    public byte[] getPayload() {
        return keyBytes;
    }
}
