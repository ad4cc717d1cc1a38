/*
 * Analytics event for the setup init step, always typed SETUP_INIT, carrying the HTTP status and,
 * as Status, the error code's enum name or 0 when no code is given.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupInitEvent extends BaseEvent {
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";

    public SetupInitEvent(int httpStatus, InternalErrorCode errorCode) {
        // errorCode.name() is dereferenced, so the error code must be non-null.
        super(Event.EventType.SETUP_INIT, new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, Integer.valueOf(httpStatus)), new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, errorCode.name()));
    }

    public SetupInitEvent(int httpStatus) {
        super(Event.EventType.SETUP_INIT, new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, Integer.valueOf(httpStatus)), new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, 0));
    }
}
