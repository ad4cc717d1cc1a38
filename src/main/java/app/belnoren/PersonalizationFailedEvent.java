/*
 * A PERSONALIZATION_FAILED event built from an API exception: the full stack trace goes under
 * Details, the error code name under Status, and the metrics count one failure per event.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

/**
 * Internally used event which tracks failed setup process
 */

public class PersonalizationFailedEvent extends BaseEvent {

    private static final String STATUS_KEY = "Status";
    private static final String DETAILS_KEY = "Details";
    private static final String PERSONALIZATION_FAILED_COUNT_KEY = "Personalization failed count";

    public PersonalizationFailedEvent(ApiException exception) {
        // A null exception yields empty strings for both Details and Status instead of failing.
        super(EventType.PERSONALIZATION_FAILED,
                new AbstractMap.SimpleEntry<String, String>(DETAILS_KEY, stackTraceOf(exception)),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, exception != null ? exception.getErrorCode().name() : ""));
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return Collections.singletonMap(PERSONALIZATION_FAILED_COUNT_KEY, 1);
    }

    /**
     * Renders the trace through a PrintWriter into a StringWriter, giving the same text
     * printStackTrace would print; null gives an empty string.
     */
    private static String stackTraceOf(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }

}
