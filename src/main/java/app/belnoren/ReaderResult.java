/*
 * Turns a reader's response bytes into a result code, the bytes after it, and an OpeningStatus.
 * The first byte is the code; null or empty input yields RESULT_UNKNOWN, and any code outside 1 to
 * 7 maps to READER_FAILURE.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

public class ReaderResult {
    public static final byte RESULT_SUCCESS = 1;
    public static final byte RESULT_REJECTED = 2;
    public static final byte RESULT_ANTI_PASSBACK = 3;
    public static final byte RESULT_TIMED_OUT_4 = 4;
    public static final byte RESULT_TIMED_OUT_5 = 5;
    public static final byte RESULT_TIMED_OUT_6 = 6;
    public static final byte RESULT_FAILURE = 7;
    public static final byte RESULT_UNKNOWN = -1;
    private final byte resultCode;
    private final byte[] payload;
    private final OpeningStatus openingStatus;

    public ReaderResult(byte[] payloadBytes) {
        this.resultCode = this.parseResultCode(payloadBytes);
        this.payload = this.extractPayload(payloadBytes);
        this.openingStatus = this.toOpeningStatus(this.resultCode);
    }

    /**
     * Code-only form: the payload stays null, whereas the byte-array constructor yields an empty
     * array when nothing follows the code.
     */
    public ReaderResult(byte resultCode) {
        this.resultCode = resultCode;
        this.payload = null;
        this.openingStatus = this.toOpeningStatus(resultCode);
    }

    public boolean isTimedOut() {
        // Inclusive range 4 to 6, the same three codes toOpeningStatus maps to TIMED_OUT.
        return this.resultCode <= RESULT_TIMED_OUT_6 && this.resultCode >= RESULT_TIMED_OUT_4;
    }

    public OpeningStatus getOpeningStatus() {
        return this.openingStatus;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte getResultCode() {
        return this.resultCode;
    }

    @Override
    public String toString() {
        return "ReaderResultCode, resultCode: " + HexUtils.toHex(this.resultCode) + ", payload: " + HexUtils.toHex(this.payload);
    }

    private OpeningStatus toOpeningStatus(byte resultCode) {
        // The default covers every code without a case, e.g. -1 from empty input or 8 both become
        // READER_FAILURE.
        OpeningStatus result = OpeningStatus.READER_FAILURE;
        switch(resultCode) {
            case RESULT_SUCCESS:
                result = OpeningStatus.SUCCESS;
                break;
            case RESULT_REJECTED:
                result = OpeningStatus.REJECTED;
                break;
            case RESULT_ANTI_PASSBACK:
                result = OpeningStatus.READER_ANTI_PASSBACK;
                break;
            case RESULT_TIMED_OUT_4:
            case RESULT_TIMED_OUT_5:
            case RESULT_TIMED_OUT_6:
                result = OpeningStatus.TIMED_OUT;
                break;
            case RESULT_FAILURE:
                result = OpeningStatus.READER_FAILURE;
        }

        return result;
    }

    private byte parseResultCode(byte[] data) {
        return data != null && data.length > 0 ? data[0] : RESULT_UNKNOWN;
    }

    private byte[] extractPayload(byte[] data) {
        // E.g. {1, 0x0A, 0x0B} gives code 1 and payload {0x0A, 0x0B}; the single byte {1} gives an
        // empty payload.
        byte[] payload = new byte[0];
        if(data != null && data.length > 1) {
            payload = new byte[data.length - 1];
            System.arraycopy(data, 1, payload, 0, payload.length);
        }

        return payload;
    }

}
