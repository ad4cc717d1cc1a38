/*
 * Tracker that only writes each call to the SLF4J log. Startup and sent events are logged at info
 * level, and timer starts and the environment at debug level.
 */
package app.belnoren;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingTracker implements Tracker {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingTracker.class);

    /**
     * Does nothing, because this tracker keeps no properties.
     */
    @Override
    public void registerSuperProperties() {
    }

    @Override
    public void setPersonProperty(String environment, int keyCount) {
        LOG.info("Startup event, environment: {}, keyCount {}", environment, keyCount);
    }

    @Override
    public void trackTimedEvent(Event.EventType eventType) {
        LOG.debug("Starting event timer for event type {}", eventType);
    }

    @Override
    public void trackEvent(Event event) {
        // Logs the label of the event type, not the event's properties.
        LOG.info("Send event {}", event.getType().getLabel());
    }

    @Override
    public void identifyUser(String environment) {
        LOG.debug("Set environment: {}", environment);
    }

}
