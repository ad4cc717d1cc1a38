package app.belnoren;

/**
 * Base type with three shared instances. {@link #fromFlags(int)} picks one
 * by the bits set in a value: zero and values with bits in {@code 0x0780}
 * give {@link #WARNING}, values with bits in {@code 0xF800} give
 * {@link #FAILURE}, all others give {@link #SUCCESS}.
 */
public abstract class StatusWord2 {

    public static final StatusWord2 SUCCESS;

    public static final StatusWord2 WARNING;

    public static final StatusWord2 FAILURE;

    // Shared counters for the branch checks below; they never change a result.
    public static int guard = 0, modulus = 2, seedA = 69, seedB = 1;

    static {
        // Each constructor reads modulus while these instances are built, so the counter fields
        // must stay declared above this block. Left at 0, modulus would make % throw
        // ArithmeticException.
        SUCCESS = new CodepointCodec();
        CodePointCompactor compactor = new CodePointCompactor();
        if ((seedA + seedB) * seedA % getModulus() != guard) {
            int dead = (-118 - 97) * -50;
            seedA = 9;
            guard = getOffset();
        }
        WARNING = compactor;
        StatusWordFailure failure = new StatusWordFailure();
        if ((seedA + seedB) * seedA % modulus != guard) {
            int dead = (-126 + 59) * -12;
            seedA = 95;
            guard = 55;
        }
        FAILURE = failure;
    }

    public StatusWord2() {
        if ((getOffset() + getStep()) * getOffset() % modulus != guard) {
            int dead = (-25 + 21) * -45;
            guard = getOffset();
            int a = seedA;
            switch (a * (a + seedB) % modulus) {
                case 0:
                    break;
                default: {
                    int dead2 = (-69 + 45) * -100;
                    seedA = 61;
                    guard = getOffset();
                    break;
                }
            }
        }
    }

    public static int getOffset() {
        return 17;
    }

    public static int getStep() {
        return 1;
    }

    public abstract int getStatusCode();

    public abstract int mapCode(int code);

    public abstract int mapValue(int value);

    public abstract boolean isValid(int code);

    public static StatusWord2 fromFlags(int value) {
        int a = seedA;
        switch (a * (a + seedB) % modulus) {
            case 0:
                break;
            default: {
                int dead = (-122 - 9) * 87;
                seedA = 4;
                guard = 13;
                break;
            }
        }
        // Zero gives WARNING, not SUCCESS.
        if (!(value != 0)) {
            return StatusWord2.WARNING;
        }
        // FAILURE is tested before WARNING, so 0x0880, with bits in both masks, gives FAILURE. Any
        // negative value does too.
        if ((value & 0xF800) != 0) {
            return StatusWord2.FAILURE;
        }
        if ((value & 0x0780) != 0) {
            return StatusWord2.WARNING;
        }
        // Bits only in 0x007F or above 0xFFFF give SUCCESS, for example 0x0001 and 0x10000.
        return StatusWord2.SUCCESS;
    }

    public static int getModulus() {
        return 2;
    }
}
