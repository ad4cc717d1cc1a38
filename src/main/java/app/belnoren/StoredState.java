package app.belnoren;

/**
 * The secure element's stored state as it is handed to and from the file system: its blocks and
 * the unique key that protects them, when there is one.
 */
public class StoredState {
    private final byte[][] blocks;
    private final byte[] payload;

    public StoredState(byte[][] blocks, byte[] payload) {
        this.blocks = blocks;
        this.payload = payload;
    }

    public static StoredState empty() {
        return new StoredState(null, null);
    }

    public boolean hasBlocks() {
        return blocks != null && blocks.length > 0;
    }

    public byte[][] getBlocks() {
        return blocks;
    }

    public boolean hasPayload() {
        return payload != null && payload.length > 0;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * With a unique key the Seos applet is installed with a payload length in place of the seed
     * key.
     */
    public boolean isHeaderedKey() {
        return hasPayload();
    }
}
