/*
 * Carries an APDU status word alongside a Mobile Keys error so handlers can read it back. The
 * error code is either INTERNAL_ERROR or copied from a wrapped MobileKeysException.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.seos.access.apdu.StatusWord;

public class StatusWordException extends MobileKeysException {

    private final StatusWord statusWord;

    public StatusWordException(String msg, StatusWord statusWord) {
        // The cast selects the Throwable constructor; a bare null would bind to the more specific
        // MobileKeysException overload and fail reading its error code.
        this(msg, (Throwable) null, statusWord);
    }

    public StatusWordException(String msg, Throwable throwable, StatusWord statusWord) {
        super(msg, MobileKeysApiErrorCode.INTERNAL_ERROR, throwable, statusWord);
        this.statusWord = statusWord;
    }

    public StatusWordException(String msg, MobileKeysException throwable, StatusWord statusWord) {
        // Throwable must be non-null here, because its error code is read.
        super(msg, throwable.getErrorCode(), throwable, statusWord);
        this.statusWord = statusWord;
    }

    public StatusWord getStatusWord() {
        return statusWord;
    }
}
