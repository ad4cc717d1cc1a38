/*
 * Setup CDM tracking event with two properties: the HTTP status, and a status that is either the
 * error code's name or the integer 0 when there is no error.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupCdmEvent extends BaseEvent {

    private static final String STATUS_LABEL = "Status";

    private static final String HTTP_STATUS_LABEL = "HTTP status";

    public SetupCdmEvent(int httpStatus, InternalErrorCode errorCode) {
        // errorCode must not be null, because name() is called on it. StatusReporter replaces null
        // with UNKNOWN_ERROR before this point.
        super(Event.EventType.SETUP_CDM,  new AbstractMap.SimpleEntry<>(HTTP_STATUS_LABEL, httpStatus), new AbstractMap.SimpleEntry<>(STATUS_LABEL,  errorCode.name()));
    }

    public SetupCdmEvent(int httpStatus) {
        super(Event.EventType.SETUP_CDM,  new AbstractMap.SimpleEntry<>(HTTP_STATUS_LABEL, httpStatus), new AbstractMap.SimpleEntry<>(STATUS_LABEL, 0));
    }

}
