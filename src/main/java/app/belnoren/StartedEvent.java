/*
 * Startup tracking event that carries the key count under the "Key count" label.
 */
package app.belnoren;

import java.util.AbstractMap;

public class StartedEvent extends BaseEvent {

    public static final String KEY_COUNT_LABEL = "Key count";

    public StartedEvent(int keyCount) {
        super(Event.EventType.STARTED, new AbstractMap.SimpleEntry<>(KEY_COUNT_LABEL, keyCount));
    }

}
