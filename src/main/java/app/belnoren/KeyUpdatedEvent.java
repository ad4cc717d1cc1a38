/*
 * Tracking event that carries only the KEY_UPDATED type and no properties.
 */
package app.belnoren;

public class KeyUpdatedEvent extends BaseEvent {

    public KeyUpdatedEvent() {
        super(Event.EventType.KEY_UPDATED);
    }

}
