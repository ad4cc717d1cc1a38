/*
 * Holds the outcome of one APDU script run: the responses received, the last status word, an
 * acknowledge code and an optional error type. The full constructor derives the error type from
 * the status word when none is given. isFailed reads both of these fields. merge combines a first
 * run with its replay, and a replayed acknowledge code that ends with a mark clears the failure
 * word.
 */
package app.belnoren;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.ArrayList;
import java.util.List;

public class ApduSequenceResult {

    public enum ErrorType {
        SECURE_ELEMENT_ERROR,
        CONNECTION_ERROR;

        /**
         * Uses Enum.valueOf, so an unknown name throws IllegalArgumentException and a null name
         * throws NullPointerException.
         */
        public static ErrorType fromName(String name) {
            return Enum.valueOf(ErrorType.class, name);
        }
    }

    private final List<ApduResult> apduResults;
    private final StatusWord failureWord;

    //Acknowledge code parsed from the last APDU result; may be null
    private final DeviceId acknowledgeCode;
    private final ErrorType errorType;

    public ApduSequenceResult(List<ApduResult> apduResults) {
        this(apduResults, null, null, null);
    }

    public ApduSequenceResult(List<ApduResult> apduResults, StatusWord failureWord) {
        this(apduResults, null, failureWord, null);
    }

    public ApduSequenceResult(List<ApduResult> apduResults,
                              DeviceId acknowledgeCode,
                              StatusWord failureWord) {
        this(apduResults, acknowledgeCode, failureWord, null);
    }

    public ApduSequenceResult(List<ApduResult> apduResults,
                              DeviceId acknowledgeCode,
                              StatusWord failureWord,
                              ErrorType errorType) {
        this.apduResults = apduResults;
        this.acknowledgeCode = acknowledgeCode;
        this.failureWord = failureWord;

        // An explicit error type always wins. Otherwise a status word that is present and not
        // NO_ERROR implies SECURE_ELEMENT_ERROR. For example, a null type with NO_ERROR stays
        // null, while a null type with any other word becomes SECURE_ELEMENT_ERROR.
        if (errorType != null || failureWord == null || failureWord == StatusWord.NO_ERROR) {
            this.errorType = errorType;
        } else {
            this.errorType = ErrorType.SECURE_ELEMENT_ERROR;
        }
    }

    /**
     * Takes the first run's responses and acknowledge code when they are non-null and falls back
     * to the replay's. It always takes the replay's error type, and the constructor re-derives a
     * type if that is null and the merged word is a failure.
     */
    public static ApduSequenceResult merge(ApduSequenceResult newer, ApduSequenceResult replay) {
        StatusWord failureWord = mergeFailureWord(newer, replay);

        return new ApduSequenceResult(
                newer.getApduResults() != null
                        ? newer.getApduResults()
                        : replay.getApduResults(),
                newer.getAcknowledgeCode() != null
                        ? newer.getAcknowledgeCode()
                        : replay.getAcknowledgeCode(),
                failureWord,
                replay.errorType
        );
    }

    private static StatusWord mergeFailureWord(ApduSequenceResult a, ApduSequenceResult b) {
        StatusWord other = a.getFailureWord() != null ? a.getFailureWord() : b.getFailureWord();
        // When the replay's acknowledge code ends with a mark, any word other than NO_ERROR, null
        // included, is replaced by NO_ERROR.
        if (other != StatusWord.NO_ERROR && b.getAcknowledgeCode() != null && b.getAcknowledgeCode().endsWithMark()) {
            return StatusWord.NO_ERROR;
        }

        return other;
    }

    /**
     * A null status word with no error type does not count as a failure.
     */
    public boolean isFailed() {
        return errorType != null ||
                (failureWord != null && failureWord != StatusWord.NO_ERROR);
    }

    public List<ApduResult> getApduResults() {
        return apduResults;
    }

    public DeviceId getAcknowledgeCode() {
        return acknowledgeCode;
    }

    public StatusWord getFailureWord() {
        return failureWord;
    }

    public boolean isConnectionError() {
        return errorType != null &&
                (errorType == ErrorType.CONNECTION_ERROR);
    }

    public List<String> getApduResultsHex() {
        List<String> ret = new ArrayList<>();
        // This method expects a non-null results list, while toString prints "null" for one.
        for (ApduResult apduResult : apduResults) {
            ret.add(apduResult.toHexString());
        }
        return ret;
    }

    @Override
    public String toString() {
        return "ApduSequenceResult{" +
                "apduResults=" + formatResults(apduResults) +
                ", failureWord=" + failureWord +
                ", acknowledgeCode=" + acknowledgeCode +
                ", errorType=" + errorType +
                '}';
    }

    private String formatResults(List<ApduResult> apduResults) {
        if (apduResults == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (ApduResult apduResult : apduResults) {
            sb.append(apduResult.toHexString()).append(',');
        }
        //Drop the trailing separator, if any
        if (!apduResults.isEmpty()) {
            sb.delete(sb.length() - 1, sb.length());
        }

        return sb
                .append(']')
                .toString();
    }
}
