/*
 * Wraps a MobileKeysCallback as a SyncTask: execute reports a failure built from the stored
 * exception's error code, cause and status when one was given, and completion otherwise.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class MobileKeysCallbackHandler implements SyncTask {
    private MobileKeysCallback callback;
    private ApiException apiException;

    public MobileKeysCallbackHandler(MobileKeysCallback callback, ApiException apiException) {
        this.apiException = apiException;
        this.callback = callback;
    }

    public MobileKeysCallbackHandler(MobileKeysCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        if (this.apiException != null) {
            callback.handleMobileKeysTransactionFailed(
                    new MobileKeysException(
                        apiException.getErrorCode(),
                        apiException.getCause(),
                        apiException.getErrorStatus()
                    )
            );
        } else {
            callback.handleMobileKeysTransactionCompleted();
        }
    }

    @Override
    public boolean isFinished() {
        // Finished only when no exception was given, so the one-argument constructor always yields
        // true.
        return apiException == null;
    }

}
