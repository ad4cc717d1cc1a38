/*
 * A task that clears the stored preferences, has the tracker register its super properties again
 * and returns a handler for the callback.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearPreferencesTask implements Task {

	private static final Logger logger = LoggerFactory.getLogger(ClearPreferencesTask.class);

	private final MobileKeysCallback callback;

	private final Tracker tracker;

	private final Preferences preferences;

	public ClearPreferencesTask(MobileKeysCallback callback, Tracker tracker, Preferences preferences) {
		this.callback = callback;
		this.tracker = tracker;
		this.preferences = preferences;
	}

	@Override
	public SyncTask execute() {
		this.preferences.clear();
		// Runs after clear, so the registration happens on the emptied preferences.
		this.tracker.registerSuperProperties();
		return new MobileKeysCallbackHandler(this.callback);
	}
}
