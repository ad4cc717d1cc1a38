package app.belnoren;

import java.util.AbstractMap;

/**
 * A step of the endpoint setup reached for the first time on this device.
 */
public class SetupStepEvent extends BaseEvent {
    private static final String STEP_KEY = "Step";

    public SetupStepEvent(int step) {
        super(EventType.SETUP_INIT, new AbstractMap.SimpleEntry<>(STEP_KEY, step));
    }
}
