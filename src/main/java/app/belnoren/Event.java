/*
 * Defines the contract for tracked events: each event has a type, a parameter map and a numeric
 * metrics map. Each EventType also carries a human-readable label.
 */
package app.belnoren;

import java.util.Map;

public interface Event {
    EventType getType();

    Map<String, Object> getParameters();

    Map<String, ? extends Number> getMetrics();

    public static enum EventType {
        UNLOCK("Unlock"),
        UNLOCK_FAILED("Unlock failed"),
        KEY_ISSUED("Key issued"),
        KEY_REVOKED("Key revoked"),
        KEY_UPDATED("Key updated"),
        CORRUPT_ENCRYPTION_KEY("Corrupt encryption key"),
        STARTED("Started"),
        PERSONALIZATION("Personalization"),
        PERSONALIZATION_FAILED("Personalization failed"),
        SETUP_INIT("Setup INIT"),
        SETUP_CDM("Setup CDM"),
        SETUP_AKE_1("Setup AKE Challenge"),
        SETUP_AKE_2("Setup AKE GDF"),
        SETUP_AKE_OVERFLOW("Setup AKE Overflow"),
        SETUP_PERSONALIZE("Setup PERSONALIZE");

        private final String label;

        private EventType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Looks up a constant by its name, such as "KEY_ISSUED", not by its label. An unknown name
         * throws IllegalArgumentException.
         */
        public static EventType fromName(String name) {
            return valueOf(EventType.class, name);
        }
    }
}
