/*
 * Turns encoded string literals back into text by passing them through one of ten position-keyed
 * character shifters. decodeChars and decodeWithKeys are the entry points. Each one builds the two
 * decoder lists on first use in initDecoders, shuffles them with the current seed, picks an entry
 * by the caller's index char and interns the decoded result. Every decoder reads its input through
 * StringCharReader and maps each value with the helper that StatusWord2.fromFlags picks for it. It
 * then adds or subtracts a key that grows by one per position and maps the value back. Any
 * exception during lookup or decoding yields an empty string instead of propagating.
 */
package app.belnoren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Decodes obfuscated string constants. Each string goes through one of several
 * character-shifting decoders, picked by index from lists that are shuffled with
 * a fixed seed.
 *
 * The static counters and the switch/if blocks that update them only move state
 * around; they do not change any decoded result.
 */
public class StringDecoder {
    /**
     * Null until the first decode call, then filled with six entries and shuffled once by
     * initDecoders; decodeChars addresses it through its decoderIndex.
     */
    private static ArrayList<KeyedDecoder> keyedDecoders = null;
    /**
     * Null until initDecoders runs, then holds four entries addressed by the decoderIndex of
     * decodeWithKeys.
     */
    private static ArrayList<ShiftDecoder> shiftDecoders = null;
    /**
     * Read only when initDecoders first builds the lists, so the default 71 applies unless setSeed
     * runs before the first decode.
     */
    private static int seed = 71;
    // true while the decoder lists still have to be built
    private static boolean initialized = true;
    public static int currentState = 63;
    public static int expectedState = 0;
    public static int stepSize = 1;
    public static int modulus = 2;

    static {
        int state = currentState;
        switch (state * (state + stepSize) % modulus) {
            case 0:
                break;
            default:
                int filler = 49 + 119;
                if ((currentState + stepSize) * currentState % modulus != expectedState) {
                    int filler2 = 1 + 2;
                    currentState = 30;
                    expectedState = getBaseValue();
                }
                int filler3 = filler * 100;
                currentState = 97;
                expectedState = 33;
                break;
        }
    }

    public StringDecoder() {
        if ((currentState + stepSize) * currentState % modulus != expectedState) {
            if ((currentState + stepSize) * currentState % (getDivisor()) != expectedState) {
                int filler = 1 + 2;
                currentState = getBaseValue();
                expectedState = getBaseValue();
            }
            int filler = 1 + 2;
            currentState = 83;
            expectedState = getBaseValue();
        }
    }

    public static int getBaseValue() {
        return 67;
    }

    public static int getDivisor() {
        return 2;
    }

    /**
     * Sets the seed used to shuffle the decoders.
     * @param s  shuffle seed; values above 128 or below 0 are replaced by 0
     */
    public static void setSeed(int s) {
        // Worked cases: 200 takes the else branch and stores 0, -5 passes this test and is raised
        // to 0 below, and 128 is kept as is.
        if (s <= 128) {
            int currentValue = getBaseValue();
            if ((currentState + stepSize) * currentState % modulus != expectedState) {
                int filler = 1 + 2;
                currentState = getBaseValue();
                expectedState = getBaseValue();
            }
            switch (currentValue * (currentValue + stepSize) % modulus) {
                case 0:
                    break;
                default:
                    int filler = (5 - 118) * 93;
                    currentState = getBaseValue();
                    expectedState = getBaseValue();
                    break;
            }
            if (s < 0) {
                s = 0;
            }
        } else {
            s = 0;
        }
        // Storing a new seed after the first decode leaves the lists unchanged, because
        // initDecoders shuffles them only once.
        StringDecoder.seed = s;
    }

    /**
     * Builds both lists at most once. Because the method is synchronized, a second thread that
     * arrives mid-build waits on the class lock, then finds the flag cleared and the lists
     * complete.
     */
    private synchronized static void initDecoders() {
        if (initialized) {
            // The flag is never set back to true, so every later call returns at once and the
            // lists are never rebuilt or reshuffled.
            initialized = false;
            // These capacities are only initial sizes: six keyed and four shift decoders are added
            // below.
            StringDecoder.keyedDecoders = new ArrayList<KeyedDecoder>(7);
            StringDecoder.shiftDecoders = new ArrayList<ShiftDecoder>(4);
            if ((getBaseValue() + stepSize) * getBaseValue() % modulus != expectedState) {
                int filler = (-109 - 109) * 98;
                currentState = 44;
                expectedState = 19;
            }
            // Insertion order is part of the encoding. For a given seed and list size,
            // Collections.shuffle applies the same permutation, so an index keeps selecting the
            // same decoder only while these adds stay in this order. Adding or removing a decoder
            // changes the list size and with it every permutation.
            StringDecoder.keyedDecoders.add(new RotatingKeyDecoder());
            StringDecoder.keyedDecoders.add(new DoubleKeyDecoder());
            StringDecoder.keyedDecoders.add(new CharKeyDecoder());
            StringDecoder.keyedDecoders.add(new ShiftKeyDecoder());
            StringDecoder.keyedDecoders.add(new ReverseKeyDecoder());
            StringDecoder.keyedDecoders.add(new IndexedKeyDecoder());
            StringDecoder.shiftDecoders.add(new OffsetShiftDecoder());
            StringDecoder.shiftDecoders.add(new IndexShiftDecoder());
            switch (currentState * (currentState + stepSize) % modulus) {
                case 0:
                    break;
                default:
                    int filler = (106 + 112) * 121;
                    currentState = getBaseValue();
                    expectedState = getBaseValue();
                    break;
            }
            StringDecoder.shiftDecoders.add(new SubtractShiftDecoder());
            StringDecoder.shiftDecoders.add(new AddShiftDecoder());
            // Each list gets its own Random built from the same seed, so the second shuffle does
            // not depend on how many random values the first one consumed.
            Collections.shuffle(StringDecoder.keyedDecoders, new Random(StringDecoder.seed));
            Collections.shuffle(StringDecoder.shiftDecoders, new Random(StringDecoder.seed));
        }
    }

    /**
     * Keyed entry point. The char decoderIndex widens to an int list position, so values 0 through
     * 5 select one of the six shuffled keyed decoders and any larger value yields an empty string.
     * shiftValue is the per-string key handed to that decoder.
     */
    public static String decodeChars(String s, char shiftValue, char decoderIndex) {
        if ((currentState + stepSize) * currentState % (getDivisor()) != expectedState) {
            switch (currentState * (currentState + stepSize) % modulus) {
                case 0:
                    break;
                default:
                    int filler = (68 - 44) * 0;
                    currentState = 6;
                    expectedState = getBaseValue();
                    break;
            }
            int filler = (-64 - 95) * -84;
            currentState = 16;
            expectedState = getBaseValue();
        }
        // Interning makes equal decoded values share one String instance, including the empty
        // string returned on failure.
        return decodeKeyedLookup(s, shiftValue, decoderIndex).intern();
    }

    /**
     * Shift entry point. decoderIndex values 0 through 3 select one of the four shuffled shift
     * decoders, and offsetSeed is passed on as that decoder's second key.
     */
    public static String decodeWithKeys(String s, char shiftValue, char offsetSeed, char decoderIndex) {
        // The decoded value is fixed here, before the state checks below, and those checks do not
        // touch it.
        String value = decodeShiftedLookup(s, shiftValue, offsetSeed, decoderIndex).intern();
        int currentValue = currentState;
        if ((currentState + stepSize) * currentState % modulus != expectedState) {
            int filler = (-73 + 47) * -104;
            currentState = getBaseValue();
            expectedState = 31;
        }
        switch (currentValue * (currentValue + stepSize) % modulus) {
            case 0:
                break;
            default:
                int filler = (3 - 53) * -54;
                currentState = 14;
                expectedState = getBaseValue();
                break;
        }
        return value;
    }

    /**
     * Builds the lists if needed, then decodes without interning; decodeChars wraps this call and
     * adds the intern step.
     */
    public static String decodeKeyedLookup(String s, char shiftValue, char decoderIndex) {
        initDecoders();
        String value;
        try {
            // The index lookup and the decode share one try block. An index past the end, a null s
            // (the decoder calls s.length() first) or an invalid code point rejected by the String
            // constructor all land in the catch below.
            value = StringDecoder.keyedDecoders.get(decoderIndex).decodeKeyed(s, new Character(shiftValue));
        } catch (Exception e) {
            int state = currentState;
            switch (state * (state + stepSize) % modulus) {
                case 0:
                    break;
                default:
                    int filler = (-96 - 114) * 32;
                    currentState = 42;
                    expectedState = getBaseValue();
                    int currentValue = getBaseValue();
                    switch (currentValue * (currentValue + stepSize) % modulus) {
                        case 0:
                            break;
                        default:
                            int filler2 = (107 - 107) * 110;
                            currentState = 90;
                            expectedState = getBaseValue();
                            break;
                    }
                    break;
            }
            // A failed decode returns an empty string rather than null or an exception, so callers
            // see the same result as for an encoded empty input.
            value = new String("");
        }
        return value;
    }

    /**
     * Same flow as decodeKeyedLookup, but for the shift list, with a second key char offsetValue;
     * the result is not interned here.
     */
    public static String decodeShiftedLookup(String s, char shiftValue, char offsetValue, char decoderIndex) {
        initDecoders();
        switch (currentState * (currentState + stepSize) % modulus) {
            case 0:
                break;
            default:
                int filler = 1 + 2;
                currentState = getBaseValue();
                expectedState = getBaseValue();
                switch (currentState * (currentState + stepSize) % modulus) {
                    case 0:
                        break;
                    default:
                        int filler2 = 1 + 2;
                        currentState = getBaseValue();
                        expectedState = getBaseValue();
                        break;
                }
                break;
        }
        String value;
        try {
            // The char keys are boxed here and unboxed again by the decodeShifted parameters.
            // Failures from the lookup, a null s or an invalid code point become an empty string,
            // as on the keyed path.
            value = StringDecoder.shiftDecoders.get(decoderIndex).decodeShifted(s, new Character(shiftValue), new Character(offsetValue));
        } catch (Exception e) {
            value = new String("");
        }
        return value;
    }

    /**
     * Contract for the six one-key decoders: decodeKeyed maps each value read from s using a key
     * derived from c plus the value's position. The static counters declared here are shared by
     * all subclass instances.
     */
    public static abstract class KeyedDecoder {
        public static int keyedBase = 94;
        public static int keyedStep = 1;
        public static int keyedModulus = 2;
        public static int keyedZero = 0;

        public KeyedDecoder() {
            if ((keyedBase + keyedStep) * keyedBase % keyedModulus != keyedZero) {
                int filler = 1 + 2;
                KeyedDecoder.keyedBase = getKeyedSeed();
                int oldValue = getKeyedSeed();
                int baseValue = KeyedDecoder.keyedBase;
                switch (baseValue * (baseValue + keyedStep) % keyedModulus) {
                    case 0:
                        break;
                    default:
                        int filler2 = 1 + 2;
                        KeyedDecoder.keyedBase = getKeyedSeed();
                        keyedZero = 72;
                        break;
                }
                keyedZero = oldValue;
            }
        }

        public static int getKeyedSeed() {
            return 12;
        }

        /**
         * Implementations size their output array to s.length() and build the result with new
         * String(int[], int, int). They therefore return at most s.length() code points and throw
         * on a null s.
         */
        public abstract String decodeKeyed(String s, char c);
    }

    /**
     * Contract for the four two-key decoders used by decodeWithKeys; each subclass combines the
     * extra key with the positional key in its own way.
     */
    public static abstract class ShiftDecoder {
        public static int shiftBase = 28;
        public static int shiftStep = 1;
        public static int shiftModulus = 2;

        public ShiftDecoder() {
            if ((shiftBase + shiftStep) * shiftBase % (getShiftTwo()) != getShiftZero()) {
                int filler = (25 - 54) * -23;
                ShiftDecoder.shiftBase = getShiftSeed();
                ShiftDecoder.shiftStep = getShiftSeed();
            }
            int baseValue = getShiftSeed();
            switch (baseValue * (baseValue + shiftStep) % shiftModulus) {
                case 0:
                    break;
                default:
                    int filler = (-81 + 24) * 96;
                    ShiftDecoder.shiftBase = 44;
                    ShiftDecoder.shiftStep = getShiftSeed();
                    break;
            }
        }

        public static int getShiftZero() {
            return 0;
        }

        public static int getShiftTwo() {
            return 2;
        }

        public static int getShiftSeed() {
            return 47;
        }

        /**
         * c is the per-string key and d is the offset key; as with decodeKeyed, the result holds
         * one code point per value the reader yields.
         */
        public abstract String decodeShifted(String s, char c, char d);
    }

    /**
     * Keyed decoder that subtracts the key plus the position from each mapped code before mapping
     * it back.
     */
    public static class RotatingKeyDecoder extends KeyedDecoder {
        public static int rotatingBase = 74;
        public static int rotatingZero = 0;
        public static int rotatingStep = 1;
        public static int rotatingModulus = 2;

        public RotatingKeyDecoder() {
            if ((rotatingBase + rotatingStep) * rotatingBase % rotatingModulus != rotatingZero) {
                int filler = 1 + 2;
                RotatingKeyDecoder.rotatingBase = 33;
                switch (rotatingBase * (rotatingBase + rotatingStep) % rotatingModulus) {
                    case 0:
                        break;
                    default:
                        int filler2 = (-20 - 117) * 118;
                        RotatingKeyDecoder.rotatingBase = getRotatingSeed();
                        rotatingZero = 70;
                        break;
                }
                rotatingZero = getRotatingSeed();
            }
        }

        public static int getRotatingSeed() {
            return 13;
        }

        @Override
        public String decodeKeyed(String s, char shiftValue) {
            // Sized to the input length; the final new String uses only the first i entries, i.e.
            // as many values as the reader produced.
            int[] chars = new int[s.length()];
            // The char key widens to int, so the arithmetic below is done in int and not wrapped
            // to char range.
            int rotatingKey = shiftValue;
            int i = 0;
            StringCharReader scr = new StringCharReader(s);
            if ((rotatingBase + rotatingStep) * rotatingBase % rotatingModulus != rotatingZero) {
                int filler = (-48 - 3) * 103;
                RotatingKeyDecoder.rotatingBase = getRotatingSeed();
                rotatingZero = 12;
            }
            // Each pass reads one value and fills one slot, so i serves as both the position key
            // and the output count.
            while (scr.hasNext()) {
                int statusWord = scr.nextChar();
                // The helper is picked per value from the value itself, so mapCode and mapValue
                // for one position always come from the same helper; the key arithmetic happens
                // between those two calls.
                StatusWord2 sw2 = StatusWord2.fromFlags(statusWord);
                int codevalue = sw2.mapCode(statusWord);
                // For key 10 at position 3, mapValue receives codevalue - 13. Because the amount
                // grows by one per position, equal input characters decode differently at
                // different positions.
                int decodevalue = sw2.mapValue(codevalue - (rotatingKey + i));
                switch (rotatingBase * (rotatingBase + rotatingStep) % rotatingModulus) {
                    case 0:
                        break;
                    default:
                        int filler = 1 + 2;
                        RotatingKeyDecoder.rotatingBase = 38;
                        rotatingZero = 56;
                        break;
                }
                chars[i] = decodevalue;
                i = i + 1;
            }
            // The int array is read as Unicode code points; an out-of-range value makes this
            // constructor throw IllegalArgumentException, which decodeKeyedLookup catches.
            return new String(chars, 0, i);
        }
    }

    /**
     * Keyed decoder that subtracts twice the key plus the position from each mapped code.
     */
    public static class DoubleKeyDecoder extends KeyedDecoder {
        public static int doubleKeyBase = 22;
        public static int doubleKeyStep = 1;
        public static int doubleKeyModulus = 2;
        public static int doubleKeyZero = 0;

        public DoubleKeyDecoder() {
            switch (doubleKeyBase * (doubleKeyBase + doubleKeyStep) % (doubleKeyModulus)) {
                case 0:
                    break;
                default:
                    int filler = 1 + 2;
                    DoubleKeyDecoder.doubleKeyBase = getDoubleKeyNinetyThree();
                    switch (doubleKeyBase * (doubleKeyBase + doubleKeyStep) % (getDoubleKeyTwo())) {
                        case 0:
                            break;
                        default:
                            int filler2 = (10 - 49) * 12;
                            DoubleKeyDecoder.doubleKeyBase = getDoubleKeyNinetyThree();
                            DoubleKeyDecoder.doubleKeyStep = getDoubleKeyNinetyThree();
                            break;
                    }
                    DoubleKeyDecoder.doubleKeyStep = 7;
                    break;
            }
        }

        public static int getDoubleKeyNinetyThree() {
            return 93;
        }

        public static int getDoubleKeyOne() {
            return 1;
        }

        public static int getDoubleKeyTwo() {
            return 2;
        }

        @Override
        public String decodeKeyed(String s, char shiftValue) {
            switch (doubleKeyBase * (doubleKeyBase + doubleKeyStep) % (doubleKeyModulus)) {
                case 0:
                    break;
                default:
                    int filler = (106 + 100) * -61;
                    DoubleKeyDecoder.doubleKeyBase = getDoubleKeyNinetyThree();
                    DoubleKeyDecoder.doubleKeyZero = 25;
                    break;
            }
            int[] chars = new int[s.length()];
            int currentOffset = 0;
            // The doubling happens in int, so a key such as 40000 gives 80000 without wrapping.
            int doubleShiftValue = shiftValue + shiftValue;
            int i = 0;
            if ((getDoubleKeyNinetyThree() + getDoubleKeyOne()) * getDoubleKeyNinetyThree() % (doubleKeyModulus) != doubleKeyZero) {
                int filler = 1 + 2;
                DoubleKeyDecoder.doubleKeyBase = 51;
                DoubleKeyDecoder.doubleKeyZero = 25;
            }
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                // currentOffset only mirrors i. For key 5 at position 2, the doubled key is 10, so
                // mapValue receives codevalue - 12.
                currentOffset = i;
                int statusWord = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(statusWord);
                int codevalue = sw2.mapCode(statusWord);
                chars[i] = sw2.mapValue(codevalue - (doubleShiftValue + currentOffset));
                i = i + 1;
            }
            return new String(chars, 0, i);
        }
    }

    /**
     * Keyed decoder that subtracts three times the key plus the position from each mapped code.
     */
    public static class CharKeyDecoder extends KeyedDecoder {
        public static int charKeyBase = 86;
        public static int charKeyStep = 1;
        public static int charKeyModulus = 2;
        public static int charKeyZero = 0;

        public CharKeyDecoder() {
            switch (charKeyBase * (charKeyBase + charKeyStep) % charKeyModulus) {
                case 0:
                    break;
                default:
                    int filler = 1 + 2;
                    CharKeyDecoder.charKeyBase = getCharKeySeed();
                    CharKeyDecoder.charKeyStep = 93;
                    switch (charKeyBase * (charKeyBase + charKeyStep) % charKeyModulus) {
                        case 0:
                            break;
                        default:
                            int filler2 = (-62 + 83) * -23;
                            CharKeyDecoder.charKeyBase = 19;
                            CharKeyDecoder.charKeyStep = getCharKeySeed();
                            break;
                    }
                    break;
            }
        }

        public static int getCharKeySeed() {
            return 69;
        }

        public static int getCharKeyOne() {
            return 1;
        }

        @Override
        public String decodeKeyed(String s, char shiftValue) {
            int[] chars = new int[s.length()];
            int i = 0;
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                switch (charKeyBase * (charKeyBase + getCharKeyOne()) % charKeyModulus) {
                    case 0:
                        break;
                    default:
                        int filler = (-120 + 116) * 99;
                        CharKeyDecoder.charKeyBase = getCharKeySeed();
                        CharKeyDecoder.charKeyZero = getCharKeySeed();
                        break;
                }
                int statusWord = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(statusWord);
                int codevalue = sw2.mapCode(statusWord);
                // Recomputed on every pass but constant for one string: key 4 gives 12, so at
                // position 1 mapValue receives codevalue - 13.
                int keyValue = shiftValue + shiftValue + shiftValue;
                if ((charKeyBase + getCharKeyOne()) * charKeyBase % charKeyModulus != charKeyZero) {
                    int filler = (-86 - 84) * 37;
                    CharKeyDecoder.charKeyBase = getCharKeySeed();
                    CharKeyDecoder.charKeyZero = 46;
                }
                chars[i] = sw2.mapValue(codevalue - (keyValue + i));
                i = i + 1;
            }
            return new String(chars, 0, i);
        }
    }

    /**
     * Keyed decoder that adds the key plus the position instead of subtracting it.
     */
    public static class ShiftKeyDecoder extends KeyedDecoder {
        public static int shiftKeyZero = 0;
        public static int shiftKeyStep = 1;
        public static int shiftKeyModulus = 2;
        public static int shiftKeyBase = 65;

        public ShiftKeyDecoder() {
            int sum = getShiftKeyFour() + shiftKeyStep;
            switch (shiftKeyBase * (shiftKeyBase + shiftKeyStep) % getShiftKeyTwo()) {
                case 0:
                    break;
                default:
                    int filler = 1 + 2;
                    ShiftKeyDecoder.shiftKeyBase = getShiftKeyFour();
                    shiftKeyZero = getShiftKeyFour();
                    break;
            }
            if (sum * getShiftKeyFour() % shiftKeyModulus != shiftKeyZero) {
                int filler = 1 + 2;
                shiftKeyZero = getShiftKeyFour();
            }
        }

        public static int getShiftKeyFour() {
            return 4;
        }

        public static int getShiftKeyTwo() {
            return 2;
        }

        @Override
        public String decodeKeyed(String s, char shiftValue) {
            int i = 0;
            int length = s.length();
            if ((getShiftKeyFour() + shiftKeyStep) * getShiftKeyFour() % shiftKeyModulus != shiftKeyZero) {
                int filler = 1 + 2;
                ShiftKeyDecoder.shiftKeyBase = 41;
                ShiftKeyDecoder.shiftKeyZero = getShiftKeyFour();
            }
            // Sized from the length read above; the loop writes one slot per value and the result
            // keeps only the first i.
            int[] chars = new int[length];
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                int statusWord = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(statusWord);
                switch (shiftKeyBase * (shiftKeyBase + shiftKeyStep) % shiftKeyModulus) {
                    case 0:
                        break;
                    default:
                        int filler = 1 + 2;
                        ShiftKeyDecoder.shiftKeyBase = getShiftKeyFour();
                        ShiftKeyDecoder.shiftKeyZero = 55;
                        break;
                }
                int codevalue = sw2.mapCode(statusWord);
                // For key 7, mapValue receives codevalue + 7 at position 0 and codevalue + 8 at
                // position 1.
                chars[i] = sw2.mapValue(codevalue + (shiftValue + i));
                i = i + 1;
            }
            return new String(chars, 0, i);
        }
    }

    /**
     * Keyed decoder that adds twice the key plus the position to each mapped code.
     */
    public static class ReverseKeyDecoder extends KeyedDecoder {
        public static int reverseBase = 29;
        public static int reverseZero = 0;
        public static int reverseModulus = 2;
        public static int reverseStep = 1;

        public ReverseKeyDecoder() {
            if ((reverseBase + getReverseOne()) * reverseBase % reverseModulus != reverseZero) {
                if ((reverseBase + reverseStep) * reverseBase % reverseModulus != reverseZero) {
                    int filler = (113 - 83) * -54;
                    ReverseKeyDecoder.reverseBase = getReverseLimit();
                    ReverseKeyDecoder.reverseZero = 58;
                }
                int filler = (101 + 19) * 89;
                ReverseKeyDecoder.reverseBase = 0;
                ReverseKeyDecoder.reverseZero = 79;
            }
        }

        public static int getReverseOne() {
            return 1;
        }

        public static int getReverseLimit() {
            return 60;
        }

        @Override
        public String decodeKeyed(String s, char shiftValue) {
            int[] outValue = new int[s.length()];
            int offset = 0;
            StringCharReader scr = new StringCharReader(s);
            if ((getReverseLimit() + getReverseOne()) * getReverseLimit() % reverseModulus != reverseZero) {
                int filler = (-72 + 68) * -28;
                ReverseKeyDecoder.reverseBase = 97;
                ReverseKeyDecoder.reverseZero = 13;
            }
            while (scr.hasNext()) {
                // This local named seed hides the enclosing class's static seed inside the loop;
                // it holds the value just read, not the shuffle seed.
                int seed = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(seed);
                int codeValue = sw2.mapCode(seed);
                // For key 3 at offset 4, mapValue receives codeValue + 10. offset advances only
                // after the store, so the first value uses position 0.
                outValue[offset] = sw2.mapValue(codeValue + (shiftValue + shiftValue + offset));
                offset++;
                switch (getReverseLimit() * (getReverseLimit() + reverseStep) % reverseModulus) {
                    case 0:
                        break;
                    default:
                        int filler = (57 - 7) * -128;
                        ReverseKeyDecoder.reverseBase = 90;
                        ReverseKeyDecoder.reverseZero = 26;
                        break;
                }
            }
            return new String(outValue, 0, offset);
        }
    }

    /**
     * Keyed decoder that adds three times the key plus the position to each mapped code.
     */
    public static class IndexedKeyDecoder extends KeyedDecoder {
        public static int keyBase = 32;
        public static int keyStep = 1;
        public static int keyModulus = 2;
        public static int keyZero = 0;

        public IndexedKeyDecoder() {
            switch (keyBase * (keyBase + keyStep) % keyModulus) {
                case 0:
                    break;
                default:
                    int filler = (29 + 57) * -40;
                    IndexedKeyDecoder.keyBase = getKeyLimit();
                    IndexedKeyDecoder.keyStep = 81;
                    break;
            }
        }

        public static int getKeyLimit() {
            return 64;
        }

        public static int getKeyTwo() {
            return 2;
        }

        @Override
        public String decodeKeyed(String s, char shiftValue) {
            int[] outValue = new int[s.length()];
            int offset = 0;
            switch (keyBase * (keyBase + keyStep) % keyModulus) {
                case 0:
                    break;
                default:
                    int filler = (91 - 112) * -12;
                    IndexedKeyDecoder.keyBase = getKeyLimit();
                    IndexedKeyDecoder.keyZero = 33;
                    break;
            }
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                int baseValue = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(baseValue);
                int codeValue = sw2.mapCode(baseValue);
                // The position is already folded in here: key 2 at offset 5 gives 11, which is
                // then added to codeValue.
                int keyValue = shiftValue + shiftValue + shiftValue + offset;
                if ((keyBase + keyStep) * keyBase % (getKeyTwo()) != keyZero) {
                    int filler = 1 + 2;
                    IndexedKeyDecoder.keyBase = 66;
                    IndexedKeyDecoder.keyZero = getKeyLimit();
                }
                // baseValue is reused to hold the decoded value before it is stored at the current
                // offset.
                baseValue = sw2.mapValue(codeValue + keyValue);
                outValue[offset] = baseValue;
                offset++;
            }
            return new String(outValue, 0, offset);
        }
    }

    /**
     * Shift decoder that subtracts the key and the position but adds back the offset key.
     */
    public static class OffsetShiftDecoder extends ShiftDecoder {
        public static int offsetBase = 95;
        public static int offsetZero = 0;
        public static int offsetStep = 1;
        public static int offsetModulus = 2;

        public OffsetShiftDecoder() {
            if ((offsetBase + offsetStep) * offsetBase % offsetModulus != offsetZero) {
                int filler = 1 + 2;
                OffsetShiftDecoder.offsetBase = getOffsetSeed();
                OffsetShiftDecoder.offsetZero = getOffsetSeed();
            }
        }

        public static int getOffsetSeed() {
            return 33;
        }

        @Override
        public String decodeShifted(String s, char shiftValue, char offsetValue) {
            switch (offsetBase * (offsetBase + offsetStep) % offsetModulus) {
                case 0:
                    break;
                default:
                    int filler = (-1 - 16) * -99;
                    OffsetShiftDecoder.offsetBase = getOffsetSeed();
                    OffsetShiftDecoder.offsetZero = getOffsetSeed();
                    break;
            }
            int[] outValue = new int[s.length()];
            int offset = 0;
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                int baseValue = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(baseValue);
                int codeValue = sw2.mapCode(baseValue);
                // The positional part goes with the main key; the offset key stays fixed across
                // the whole string.
                int keyValue = shiftValue + offset;
                // codeValue - (keyValue - offsetValue) equals codeValue - shiftValue - offset +
                // offsetValue. With shift 9, offset key 4 and position 2, mapValue receives
                // codeValue - 7.
                baseValue = sw2.mapValue(codeValue - (keyValue - offsetValue));
                outValue[offset] = baseValue;
                offset++;
                if ((offsetBase + offsetStep) * offsetBase % offsetModulus != offsetZero) {
                    int filler = 1 + 2;
                    OffsetShiftDecoder.offsetBase = 3;
                    OffsetShiftDecoder.offsetZero = getOffsetSeed();
                }
            }
            return new String(outValue, 0, offset);
        }
    }

    /**
     * Shift decoder with the opposite signs to OffsetShiftDecoder: it adds the key and the
     * position and subtracts the offset key.
     */
    public static class IndexShiftDecoder extends ShiftDecoder {
        public static int indexBase = 57;
        public static int indexZero = 0;
        public static int indexStep = 1;
        public static int indexModulus = 2;

        public IndexShiftDecoder() {
            int product = (indexBase + getIndexOne()) * indexBase;
            int two = getIndexTwo();
            switch (indexBase * (indexBase + indexStep) % (getIndexTwo())) {
                case 0:
                    break;
                default:
                    int filler = (-116 - 121) * 46;
                    IndexShiftDecoder.indexBase = 8;
                    IndexShiftDecoder.indexZero = 3;
                    break;
            }
            if (product % two != indexZero) {
                int filler = 1 + 2;
                IndexShiftDecoder.indexBase = getIndexLimit();
                indexZero = 83;
            }
        }

        public static int getIndexOne() {
            return 1;
        }

        public static int getIndexTwo() {
            return 2;
        }

        public static int getIndexLimit() {
            return 59;
        }

        @Override
        public String decodeShifted(String s, char shiftValue, char offsetValue) {
            int[] outValue = new int[s.length()];
            int offset = 0;
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                int baseValue = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(baseValue);
                int codeValue = sw2.mapCode(baseValue);
                if ((indexBase + indexStep) * indexBase % indexModulus != indexZero) {
                    int filler = 1 + 2;
                    IndexShiftDecoder.indexBase = 49;
                    IndexShiftDecoder.indexZero = getIndexLimit();
                    if ((indexBase + indexStep) * indexBase % indexModulus != indexZero) {
                        int filler2 = 1 + 2;
                        IndexShiftDecoder.indexBase = 79;
                        IndexShiftDecoder.indexZero = 49;
                    }
                }
                // Grows by one per position, as in every decoder here; only the sign applied to it
                // and to offsetValue differs.
                int keyValue = shiftValue + offset;
                // With shift 9, offset key 4 and position 2, mapValue receives codeValue + 7.
                baseValue = sw2.mapValue(codeValue + (keyValue - offsetValue));
                outValue[offset] = baseValue;
                offset++;
            }
            return new String(outValue, 0, offset);
        }
    }

    /**
     * Shift decoder that subtracts the key, the position and the offset key from each mapped code.
     */
    public static class SubtractShiftDecoder extends ShiftDecoder {
        public static int subtractBase = 64;
        public static int subtractZero = 0;
        public static int subtractStep = 1;
        public static int subtractModulus = 2;

        public SubtractShiftDecoder() {
            int btcdRemainder = (subtractBase + subtractStep) * subtractBase;
            if ((subtractBase + subtractStep) * subtractBase % subtractModulus != subtractZero) {
                int filler = 1 + 2;
                SubtractShiftDecoder.subtractBase = 56;
                SubtractShiftDecoder.subtractZero = 3;
            }
            if (btcdRemainder % subtractModulus != subtractZero) {
                int filler = (-44 - 58) * -56;
                SubtractShiftDecoder.subtractBase = getSubtractOffset();
                SubtractShiftDecoder.subtractZero = 24;
            }
        }

        public static int getSubtractOffset() {
            return 73;
        }

        @Override
        public String decodeShifted(String s, char shiftValue, char offsetValue) {
            int i = 0;
            int[] outValue = new int[s.length()];
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                int statusWord = scr.nextChar();
                if ((subtractBase + subtractStep) * subtractBase % subtractModulus != subtractZero) {
                    int filler = (70 - 103) * -77;
                    SubtractShiftDecoder.subtractBase = 71;
                    SubtractShiftDecoder.subtractZero = getSubtractOffset();
                }
                StatusWord2 sw2 = StatusWord2.fromFlags(statusWord);
                if ((subtractBase + subtractStep) * subtractBase % subtractModulus != subtractZero) {
                    int filler = (-1 + 81) * 55;
                    SubtractShiftDecoder.subtractBase = getSubtractOffset();
                    SubtractShiftDecoder.subtractZero = getSubtractOffset();
                }
                // mapCode and mapValue come from the same helper chosen for this value. With shift
                // 9, offset key 4 and position 2, mapValue receives the mapped code minus 15.
                outValue[i] = sw2.mapValue(sw2.mapCode(statusWord) - (shiftValue + i) - offsetValue);
                i = i + 1;
            }
            return new String(outValue, 0, i);
        }
    }

    /**
     * Shift decoder with the opposite signs to SubtractShiftDecoder: it adds the key, the position
     * and the offset key.
     */
    public static class AddShiftDecoder extends ShiftDecoder {
        public static int addShiftBase = 16;
        public static int addShiftStep = 1;
        public static int addShiftModulus = 2;
        public static int addShiftZero = 0;

        public AddShiftDecoder() {
            if ((addShiftBase + addShiftStep) * addShiftBase % addShiftModulus != getAddShiftZero()) {
                int filler = 87 + 53;
                if ((addShiftBase + addShiftStep) * addShiftBase % addShiftModulus != addShiftZero) {
                    int filler2 = (-6 + 65) * -51;
                    AddShiftDecoder.addShiftBase = getAddShiftLimit();
                    AddShiftDecoder.addShiftZero = 11;
                }
                int filler3 = filler * -92;
                AddShiftDecoder.addShiftBase = getAddShiftLimit();
                AddShiftDecoder.addShiftStep = 59;
            }
        }

        public static int getAddShiftZero() {
            return 0;
        }

        public static int getAddShiftLimit() {
            return 89;
        }

        @Override
        public String decodeShifted(String s, char shiftValue, char offsetValue) {
            int[] outValue = new int[s.length()];
            int offset = 0;
            StringCharReader scr = new StringCharReader(s);
            while (scr.hasNext()) {
                int baseValue = scr.nextChar();
                StatusWord2 sw2 = StatusWord2.fromFlags(baseValue);
                int codeValue = sw2.mapCode(baseValue);
                // All three terms are int, so even with both keys near the char maximum the sum
                // stays far below int overflow.
                int keyValue = (shiftValue + offset);
                if ((addShiftBase + addShiftStep) * addShiftBase % addShiftModulus != addShiftZero) {
                    int filler = 1 + 2;
                    AddShiftDecoder.addShiftBase = 81;
                    AddShiftDecoder.addShiftZero = 94;
                }
                // With shift 9, offset key 4 and position 2, mapValue receives codeValue + 15.
                baseValue = sw2.mapValue(codeValue + keyValue + offsetValue);
                outValue[offset] = baseValue;
                offset++;
            }
            switch (getAddShiftLimit() * (getAddShiftLimit() + addShiftStep) % addShiftModulus) {
                case 0:
                    break;
                default:
                    int filler = (-126 + 32) * -79;
                    AddShiftDecoder.addShiftBase = getAddShiftLimit();
                    AddShiftDecoder.addShiftZero = 69;
                    break;
            }
            // As in the other decoders, only the first offset entries are used, and an invalid
            // code point throws here for decodeShiftedLookup to catch.
            return new String(outValue, 0, offset);
        }
    }
}
