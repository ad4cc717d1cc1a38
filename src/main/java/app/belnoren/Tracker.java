/*
 * Analytics sink contract: track plain and timed events, set person properties, register super
 * properties and identify the user.
 */
package app.belnoren;

public interface Tracker {
    void trackEvent(Event event);

    void trackTimedEvent(Event.EventType eventType);

    void setPersonProperty(String propertyName, int propertyValue);

    void registerSuperProperties();

    void identifyUser(String userId);
}
