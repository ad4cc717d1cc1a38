package app.belnoren;

import java.util.Collections;
import java.util.Map;

/**
 * A failure that is tracked as the event of the same name as its code.
 */
public class CodedException extends Exception implements Event {
    private final ErrorDetails.ErrorCode code;

    public CodedException(ErrorDetails.ErrorCode code) {
        super(code.name());
        this.code = code;
    }

    @Override
    public EventType getType() {
        return EventType.fromName(code.name());
    }

    @Override
    public Map<String, Object> getParameters() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return Collections.emptyMap();
    }
}
