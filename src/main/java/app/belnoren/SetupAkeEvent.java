/*
 * Analytics event for an AKE setup step, recording the HTTP status and either an internal error
 * code name or 0 as its parameters.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupAkeEvent extends BaseEvent {
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";
    /**
     * Highest status with its own event type; any larger status shares the overflow type.
     */
    private static final int SETUP_AKE_MAX_CODE = 2;


    public SetupAkeEvent(int httpStatus, int status, InternalErrorCode errorCode) {
        super(toSetupAkeCode(status), new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, httpStatus), new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, errorCode.name()));
    }

    public SetupAkeEvent(int httpStatus, int status) {
        // Without an error code, the Status parameter holds Integer 0 instead of a name.
        super(toSetupAkeCode(status), new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, httpStatus), new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, 0));
    }

    private static Event.EventType toSetupAkeCode(int status) {
        // Status 3 gives SETUP_AKE_OVERFLOW, while status 1 builds the name "SETUP_AKE_1" and
        // looks it up through EventType.fromName.
        if (status > SETUP_AKE_MAX_CODE) {
            return Event.EventType.SETUP_AKE_OVERFLOW;
        }
        return Event.EventType.fromName("SETUP_AKE_" + status);
    }
}
