/*
 * Starts a readback task on the executor, either right away or, if the network is down, after
 * registering with the network listener and waiting for its onFinished callback. lastReadbackTime
 * records when the last readback started, so scheduleExtra can drop requests that arrive within
 * the five-second window. Readback results are only logged.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackScheduler implements TaskListener, MobileKeysCallback {

    private static final Logger LOG = LoggerFactory.getLogger(ReadbackScheduler.class);
    /**
     * For example, a readback that started at 10000 ms followed by scheduleExtra at 13000 ms gives
     * 3000 < 5000, so the extra request is ignored.
     */
    private static final long recentWindowMs = 5000;
    private final TaskExecutor executor;
    private final NetworkListener network;
    private final SecureElementService secureElement;
    private final ApiConfiguration configuration;
    private final Preferences preferences;
    private long lastReadbackTime = 0;

    public ReadbackScheduler(TaskExecutor executor, NetworkListener network, SecureElementService secureElement,
            ApiConfiguration configuration, Preferences preferences) {
        this.executor = executor;
        this.network = network;
        this.secureElement = secureElement;
        this.configuration = configuration;
        this.preferences = preferences;
    }

    /**
     * Schedules an immediate readback.
     */
    public void scheduleImmediately() {
        LOG.debug("Scheduling readback immediately");
        // Unlike scheduleExtra, this skips the recent-run check, so repeated calls each start a
        // readback.
        startWhenNetworkReady();
    }

    /**
     * Schedules an additional readback, unless one was started recently.
     */
    public void scheduleExtra() {
        if (!isRecentlyRun()) {
            LOG.debug("Scheduling extra readback");
            startWhenNetworkReady();
        } else {
            LOG.debug("Extra readback already scheduled recently. Ignoring.");
        }
    }

    private void startWhenNetworkReady() {
        if (network.isNetworkAvailable()) {
            runReadback();
        } else {
            LOG.debug("Network was not available during readback. Waiting for network...");
            network.register(this);
        }
    }

    private void runReadback() {
        try {
            // Set before submitting, so an extra request that arrives while the task is still
            // queued is already suppressed.
            lastReadbackTime = currentTime();
            executor.execute(new ReadbackTask(secureElement, configuration, this, preferences));
        } catch (Exception e) {
            // Reset so a failed submission does not block extra readbacks for the next five
            // seconds.
            lastReadbackTime = 0;
            LOG.error("Unexpected exception while executing readback task", e);
        }
    }

    @Override
    public void onFinished() {
        LOG.debug("Network became available. Performing readback.");
        runReadback();
        // Unregistering after the start means one registration yields one readback from this
        // callback.
        network.unregister();
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        LOG.debug("Readback completed");
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
        LOG.warn("Readback failed", exception);
    }

    //
    // Helpers
    //

    public long currentTime() {
        return System.currentTimeMillis();
    }

    private boolean isRecentlyRun() {
        return (currentTime() - lastReadbackTime < recentWindowMs);
    }
}
