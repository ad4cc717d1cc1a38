/*
 * Runs a key readback as a task: execute builds a ReadbackService from the four stored
 * collaborators, runs readBackKeys on the calling thread, and only then returns a
 * MobileKeysCallbackHandler wrapping the caller's callback as the task's SyncTask result.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Reports the use of the keys that have a readback URL to their servers.
 */
public class ReadbackTask implements Task {
    private final SecureElementService secureElement;
    private final ApiConfiguration configuration;
    private final MobileKeysCallback callback;
    private final Preferences preferences;

    public ReadbackTask(SecureElementService secureElement, ApiConfiguration configuration, MobileKeysCallback callback,
                        Preferences preferences) {
        this.secureElement = secureElement;
        this.configuration = configuration;
        this.callback = callback;
        this.preferences = preferences;
    }

    @Override
    public SyncTask execute() {
        // A new service is built on every execute, so nothing carries over between runs; if
        // readBackKeys throws, the exception leaves execute and no handler is returned.
        new ReadbackService(secureElement, configuration, preferences).readBackKeys();
        return new MobileKeysCallbackHandler(callback);
    }
}
