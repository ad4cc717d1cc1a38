package app.belnoren;

/**
 * The FAILURE instance of StatusWord2, for values with bits in 0xF800. The SDK decodes none of its
 * hidden strings: this range maps to no code point, so a string that reaches it decodes to "".
 */
public final class StatusWordFailure extends StatusWord2 {

    @Override
    public int getStatusCode() {
        return 0;
    }

    @Override
    public int mapCode(int code) {
        return code;
    }

    @Override
    public int mapValue(int value) {
        return -1;
    }

    @Override
    public boolean isValid(int code) {
        return false;
    }
}
