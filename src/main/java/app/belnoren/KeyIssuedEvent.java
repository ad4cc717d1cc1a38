/*
 * A KEY_ISSUED event whose metrics are a single immutable entry counting one issued key, so each
 * instance stands for exactly one key.
 */
package app.belnoren;

import java.util.Collections;
import java.util.Map;

/**
 * Internally used event which tracks key issuing
 */
public class KeyIssuedEvent extends BaseEvent {

    public static final String KEY_COUNT_KEY = "Key count";
    private final Map<String, ? extends Number> counts = createCounts();

    public KeyIssuedEvent() {
        super(EventType.KEY_ISSUED);
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return counts;
    }

    private Map<String, ? extends Number> createCounts() {
        // The singleton map is immutable, so the count cannot be changed after construction.
        return Collections.singletonMap(KEY_COUNT_KEY, 1);
    }
}
