package app.belnoren;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class KeyMaterial {

    public static final KeyMaterial SEED_KEY_A =
            new KeyMaterial(HexUtils.toBytes(StringDecoder.decodeChars("", '\u0093', '\0')));

    public static final KeyMaterial SEED_KEY_B =
            new KeyMaterial(HexUtils.toBytes(StringDecoder.decodeChars("", ' ', '\u0004')));

    public static final KeyMaterial SEED_KEY_C =
            new KeyMaterial(HexUtils.toBytes(StringDecoder.decodeChars("", '$', '\0')));

    public static final short MAX_PAYLOAD_LENGTH = (short) 8000;

    public static final short KEY_LENGTH = (short) 32;

    public static final short MAX_SHORT_VALUE = (short) 32767;

    // Opaque state counters; they never change a returned value.
    public static int stateCounter = 82;
    public static int stepFactor = 1;
    public static int stateModulus = 2;
    public static int stateExpected = 0;

    private static final byte[] HEADER_BYTES = initHeader();

    private static final byte[] HEADER_WITH_LENGTH =
            Arrays.concatenate(
                    HEADER_BYTES,
                    ByteUtils.shortToByteArray(MAX_PAYLOAD_LENGTH),
                    HexUtils.toBytes(StringDecoder.decodeChars("", 'H', '\0')));

    private static final byte[] KEY_SUFFIX =
            Arrays.concatenate(
                    HexUtils.toBytes(StringDecoder.decodeChars("", '\u00dc', '\u0004')),
                    ByteUtils.shortToByteArray(KEY_LENGTH));

    private final byte[] keyBytes;

    public KeyMaterial(byte[] keyBytes) {
        this.keyBytes = ArrayUtils.copy(keyBytes);
    }

    private static byte[] initHeader() {
        var length = HexUtils.toBytes(StringDecoder.decodeChars("", '\u009d', '\u0004'));
        if ((stateCounter + stepFactor) * stateCounter % stateModulus != stateExpected) {
            stateCounter = 87;
            stateExpected = initialState();
        }
        return length;
    }

    public static KeyMaterial getSeedKeyC() {
        KeyMaterial result = SEED_KEY_C;
        if ((stateCounter + stepFactor) * stateCounter % stateModulus != zeroState()) {
            stateCounter = initialState();
            stepFactor = 7;
        }
        return result;
    }

    public static int zeroState() {
        return 0;
    }

    public static int initialState() {
        return 31;
    }

    public byte[] copyKey() {
        byte[] keyCopy = ArrayUtils.copy(keyBytes);
        switch (stateCounter * (stateCounter + stepFactor) % stateModulus) {
            case 0:
                return keyCopy;
            default:
                stateCounter = 44;
                stepFactor = initialState();
                return keyCopy;
        }
    }

    public byte[] getHeaderedKey(boolean includePayloadLength) {
        byte[] headerBytes;
        if (includePayloadLength) {
            switch (stateCounter * (stateCounter + stepFactor) % stateModulus) {
                case 0:
                    break;
                default:
                    stateCounter = 80;
                    stepFactor = 80;
            }
            headerBytes = HEADER_WITH_LENGTH;
        } else {
            headerBytes = Arrays.concatenate(HEADER_BYTES, copyKey());
        }
        return headerBytes;
    }

    public byte[] getKeySuffix() {
        byte[] keySuffix = KEY_SUFFIX;
        if ((stateCounter + stepFactor) * stateCounter % stateModulus != zeroState()) {
            stateCounter = initialState();
            stepFactor = initialState();
        }
        return ArrayUtils.copy(keySuffix);
    }
}
