package app.belnoren;

/**
 * Compacts code points to a lower range by skipping the standard ASCII code points.
 * Two-byte code points (128-2047) are mapped to the values 1-1920.
 * The output represents 11-bit values that can be transmitted via response status word.
 */
public final class CodePointCompactor extends StatusWord2 {

    private static final int ASCII_LIMIT = 0x7F;
    private static final int TWO_BYTE_LIMIT = 0x800;
    /**
     * 0x800 - 0x7F = 1921; compact values 1..1920 plus zero fit in 11 bits.
     */
    private static final int COMPACT_RANGE = TWO_BYTE_LIMIT - ASCII_LIMIT;

    @Override
    public int getStatusCode() {
        return COMPACT_RANGE;
    }

    @Override
    public int mapCode(int initialCode) {
        if(initialCode == 0) {
            return 0; // Zero stays zero
        }

        assert initialCode - ASCII_LIMIT > 0 : "A compacted codepoint is always expected to be > 0";
        // Example: 0x80 (128) maps to 1, and 0x7FF (2047) maps to 1920.
        return initialCode - ASCII_LIMIT;
    }

    @Override
    public int mapValue(int code) {

        // Values wrap modulo 1921, so 1921 and -1921 also expand to zero.
        if(code % COMPACT_RANGE == 0) {
            return 0; // Zero stays zero
        }

        // Handle the negative limit
        if(code % COMPACT_RANGE < 0) {
            // Example: -1 becomes 1920, which expands to 2047.
            code = code % COMPACT_RANGE + COMPACT_RANGE;
        }

        int result = code % COMPACT_RANGE + ASCII_LIMIT;
        assert result >= ASCII_LIMIT : "An expanded 11-bit code point should be greater than "+ASCII_LIMIT;

        // avoid ASCII values by intentionally skipping the ASCII chars
        return result;
    }

    @Override
    public boolean isValid(int codePoint) {
        // Only zero and two-byte code points can be compacted
        return codePoint == 0 || (codePoint > ASCII_LIMIT && codePoint < TWO_BYTE_LIMIT);
    }

}
