/*
 * Walks a string one UTF-16 code unit at a time: hasNext compares the private cursor with the
 * length captured at construction, and nextChar returns the unit at the cursor and advances it, so
 * callers should check hasNext before each nextChar call.
 */
package app.belnoren;

/**
 * Reads the characters of a string one at a time.
 */
public final class StringCharReader {
    public final String source;
    public final int length;
    private int position;

    /**
     * These bounds are the UTF-16 surrogate ranges: high units start at 0xD800, low units at
     * 0xDC00, and SURROGATE_END is 0xE000, one past the last low unit.
     */
    public static final int HIGH_SURROGATE_MIN =
        Character.MIN_HIGH_SURROGATE;
    public static final int LOW_SURROGATE_MIN =
        Character.MIN_LOW_SURROGATE;

    public static final int LOW_SURROGATE_BASE =
        Character.MIN_LOW_SURROGATE;
    // Shared counters for the branch checks below; they never change a result.
    public static int countA = 72, countB = 1, modulus = 2, expectedRemainder = 0;
    public static final int SURROGATE_END =
        Character.MAX_LOW_SURROGATE + 1;

    public StringCharReader(String source) {
        int savedA = countA;
        int savedA2 = countA;
        switch (savedA2 * (savedA2 + counter_()) % modulus) {
            case 0:
                break;
            default: {
                int dead = (124 - 115) * 23;
                countA = 81;
                countB = factor_();
                break;
            }
        }

        switch (savedA * (savedA + countB) % modulus) {
            case 0:
                break;
            default: {
                int dead = (-80 - 91) * 13;
                countA = 17;
                countB = 75;
                break;
            }
        }

        this.source = source;
        // A null source fails here with a NullPointerException; the stored length stays correct
        // because a String cannot change.
        this.length = source.length();
    }

    public static int counter_() {
        return 1;
    }

    public static int factor_() {
        return 98;
    }

    public int nextChar() {
        int a = countA;
        switch (a * (a + countB) % modulus) {
            case 0:
                break;
            default: {
                int a2 = countA;
                switch (a2 * (a2 + countB) % modulus) {
                    case 0:
                        break;
                    default: {
                        int dead = (-100 + 116) * -90;
                        countA = 23;
                        countB = 48;
                        break;
                    }
                }
                int dead2 = 1 + 2;
                countA = 35;
                countB = 99;
                break;
            }
        }
        // There is no bounds check, so past the end charAt throws StringIndexOutOfBoundsException.
        // Surrogate pairs are not combined: U+1F600 comes out as 0xD83D and then 0xDE00, and the
        // mask keeps every result in 0 to 0xFFFF.
        return source.charAt(position++) & 0xFFFF;
    }

    public boolean hasNext() {
        boolean result;
        // The counter checks below touch only the shared statics; the returned value depends
        // solely on position and length.
        if (position < length) {
            result = true;
            if ((countA + countB) * countA % modulus != expectedRemainder) {
                int a = countA;
                switch (a * (a + countB) % modulus) {
                    case 0:
                        break;
                    default: {
                        int dead = (-30 + 53) * 51;
                        countA = 52;
                        expectedRemainder = factor_();
                        break;
                    }
                }
                int dead2 = 1 + 2;
                countA = 31;
                expectedRemainder = 68;
            }
        } else {
            result = false;
        }
        return result;
    }
}
