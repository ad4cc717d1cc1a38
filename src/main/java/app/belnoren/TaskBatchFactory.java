/*
 * Builds MigrationRunner batches. One variant has an empty handler list. The other holds a single
 * MigrationHandler given the HTTP client, setup context, preferences, pending request queue and
 * properties, with the callback passed to the runner.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class TaskBatchFactory {
	public TaskBatchFactory() {
	}

	public MigrationRunner createEmptyBatch() {
		return new MigrationRunner(Collections.emptyList());
	}

	public MigrationRunner createBatch(MobileKeysCallback callback, HttpClient httpClient, SetupContext setupContext, Preferences preferences, Queue<HttpRequestSpec> requests, List<ApplicationProperty> properties) {
		return new MigrationRunner(Collections.singletonList(new MigrationHandler(httpClient, setupContext, preferences, requests, properties)), callback);
	}
}
