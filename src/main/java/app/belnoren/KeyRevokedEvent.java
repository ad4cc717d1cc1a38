/*
 * Reports a key revocation whose metrics are one fixed entry, KEY_COUNT_KEY mapped to -1.
 */
package app.belnoren;

import java.util.Collections;
import java.util.Map;

/**
 * Event of type KEY_REVOKED; its metrics hold the {@link #KEY_COUNT_KEY} element.
 */
public class KeyRevokedEvent extends BaseEvent {

    public static final String KEY_COUNT_KEY = "Key count";
    private final Map<String, ? extends Number> counters;

    public KeyRevokedEvent() {
        super(EventType.KEY_REVOKED);
        counters = buildCounters();
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return counters;
    }

    private Map<String, ? extends Number> buildCounters() {
        // Built once per event; singletonMap is immutable, so callers of getMetrics cannot change
        // it.
        return Collections.singletonMap(KEY_COUNT_KEY, -1);
    }
}
