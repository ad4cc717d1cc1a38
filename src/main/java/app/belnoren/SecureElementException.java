/*
 * Reports secure element failures as an ApiException tagged SECURE_ELEMENT_ERROR, optionally
 * carrying a cause or a status word.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.apdu.StatusWord;

public class SecureElementException extends ApiException {

    public SecureElementException(String message) {
        this(message, null, null);
    }

    public SecureElementException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public SecureElementException(String message, StatusWord statusWord) {
        this(message, null, statusWord);
    }

    /**
     * Every public constructor delegates here and leaves the cause or status word null when it is
     * not supplied.
     */
    private SecureElementException(String message, Throwable cause, StatusWord statusWord) {
        super(InternalErrorCode.SECURE_ELEMENT_ERROR, cause, statusWord, message);
    }
}
