/*
 * Returns a new 16-byte block on every createBlock call, left zero-filled; reset does nothing.
 */
package app.belnoren;

public class BlockBuffer extends BlockSource {
    public static int seed = 59;
    public static int step = 1, modulus = 2;
    @Override
    public byte[] createBlock() {
        byte[] block = new byte[16];
        // the switch only updates the static counters; the block stays zeroed
        switch (seed * (seed + step) % modulus) {
            case 0: break;
            default:
                seed = seedValue();
                step = seedValue();
        }
                    
        return block;
    }
    public static int seedValue() { return 38; }

    @Override
    public void reset() {
    }
}
