/*
 * A SETUP_PERSONALIZE event recording the HTTP status, an error status and the poll count of one
 * personalization step.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

/**
 * Internally used event which tracks the personalization setup step
 */
public class PersonalizeEvent extends BaseEvent {

    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";
    private static final String POLL_COUNT_KEY = "Poll count";

    /**
     * Stores the error code by its enum name, so Status holds text in this form.
     */
    public PersonalizeEvent(int httpStatus, InternalErrorCode status, int pollCount) {
        super(EventType.SETUP_PERSONALIZE, new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, status.name()),
                new AbstractMap.SimpleEntry<String, Number>(POLL_COUNT_KEY, pollCount));
    }

    /**
     * Without an error code, Status is recorded as the number 0 instead of a name, while HTTP
     * status and poll count are kept as numbers.
     */
    public PersonalizeEvent(int httpStatus, int pollCount) {
        super(EventType.SETUP_PERSONALIZE, new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<String, Number>(STATUS_KEY, 0),
                new AbstractMap.SimpleEntry<String, Number>(POLL_COUNT_KEY, pollCount));
    }
}
