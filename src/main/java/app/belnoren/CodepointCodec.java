/*
 * Maps ints onto codepoints 1 to 127; 128 is excluded. mapCode shifts a codepoint to a zero-based
 * offset, mapValue folds any int back into the range, and isValid checks the same bounds.
 */
package app.belnoren;

public final class CodepointCodec extends StatusWord2 {

    private static final int MIN_CODEPOINT = 1;
    private static final int MAX_CODEPOINT = 128;
    private static final int CODEPOINT_RANGE = MAX_CODEPOINT - MIN_CODEPOINT;

    @Override
    public int getStatusCode() {
        return MAX_CODEPOINT - MIN_CODEPOINT;
    }



    @Override
    public int mapCode(int code) {
        return code - MIN_CODEPOINT;
    }

    @Override
    public int mapValue(int value) {
        // Java's % keeps the dividend's sign, so -1 % 127 is -1; the next step lifts it to 126,
        // which becomes codepoint 127.
        value = value % CODEPOINT_RANGE;
        if (value < 0) {
            value += (MAX_CODEPOINT - MIN_CODEPOINT);
        }

        final int expandedCodepoint = (value + MIN_CODEPOINT);
        assert expandedCodepoint > 0 : "An expanded codepoint is always expected to be > 0";
        return expandedCodepoint;
    }

    @Override
    public boolean isValid(int codepoint) {
        if (codepoint < MIN_CODEPOINT) {
            return false;
        }

        if (codepoint >= MAX_CODEPOINT) {
            return false;
        }

        return true;
    }

}
