/*
 * Analytics event that pairs an EventType with a parameter map built from key/value entries. It
 * reports no metrics unless a subclass overrides getMetrics.
 */
package app.belnoren;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BaseEvent implements Event {
    private final EventType eventName;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Entries are copied in order, so a repeated key keeps its last value. A null entry array
     * leaves the map empty.
     */
    public BaseEvent(EventType eventName, Map.Entry<String, ?>... entrys) {
        this.eventName = eventName;
        if (entrys != null) {
            for (Map.Entry<String, ?> entry : entrys) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public BaseEvent(EventType eventName) {
        this.eventName = eventName;
    }

    @Override
    public EventType getType() {
        return eventName;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Returns the live map rather than a copy, so a caller that adds properties changes this
        // event's parameters.
        return properties;
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        // Subclasses that want counters summed by a tracker override this, as UnlockEvent does.
        return Collections.emptyMap();
    }
}
