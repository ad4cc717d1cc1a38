/*
 * Personalization event with no parameters; it passes a null entry array to BaseEvent.
 */
package app.belnoren;

import java.util.Map;

public class PersonalizationEvent extends BaseEvent {
    public PersonalizationEvent() {
        super(Event.EventType.PERSONALIZATION, (Map.Entry[])null);
    }
}
