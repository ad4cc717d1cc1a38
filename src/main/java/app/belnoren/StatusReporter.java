/*
 * Turns setup progress into tracker events. Every method returns without effect when the tracker
 * is null, and command reports also do nothing for a null command. Poll and AKE counts accumulate
 * per instance and are never reset here. Error reports replace a null error code with
 * UNKNOWN_ERROR.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

public class StatusReporter {
    private final Tracker tracker;
    /**
     * Counts POLL commands, including failed ones, and is reported with each personalize event;
     * for example, two polls before PERSONALIZE report 2.
     */
    private int pollCount = 0;
    /**
     * Incremented before the AKE event is sent, so the first AKE reports 1.
     */
    private int akeCount = 0;

    public StatusReporter(Tracker tracker) {
        this.tracker = tracker;
    }

    public void reportStatus(int status) {
        if (tracker == null) {
            return;
        }
        tracker.trackEvent(new SetupInitEvent(status));
    }

    public void reportStatusError(int status, InternalErrorCode code) {
        if (tracker == null) {
            return;
        }

        InternalErrorCode reportedCode = normalizeError(code);
        tracker.trackEvent(new SetupInitEvent(status, reportedCode));
    }

    public void reportComplete() {
        if (tracker == null) {
            return;
        }
        tracker.trackEvent(new PersonalizationEvent());
    }

    public void reportFailure(ApiException e) {
        if (tracker == null) {
            return;
        }
        tracker.trackEvent(new PersonalizationFailedEvent(e));
    }

    public void reportCommand(SetupCommand command, int httpStatus) {
        if (tracker == null || command == null) {
            return;
        }

        switch(command.getCommandType()) {
            case CDM:
                tracker.trackEvent(new SetupCdmEvent(httpStatus));
                break;
            // Polls send no event and only advance the counter.
            case POLL:
                pollCount++;
                break;
            case PERSONALIZE:
                tracker.trackEvent(new PersonalizeEvent(httpStatus, pollCount));
                break;
            case AKE:
                akeCount++;
                tracker.trackEvent(new SetupAkeEvent(httpStatus, akeCount));
                break;
        }
    }

    public void reportCommandError(SetupCommand command, InternalErrorCode code, int httpStatus) {
        if (tracker == null || command == null) {
            return;
        }

        InternalErrorCode reportedCode = normalizeError(code);
        // Follows the same per-type rules as reportCommand, with the normalized error added to
        // each event.
        switch(command.getCommandType()) {
            case CDM:
                tracker.trackEvent(new SetupCdmEvent(httpStatus, reportedCode));
                break;
            case POLL:
                pollCount++;
                break;
            case PERSONALIZE:
                tracker.trackEvent(new PersonalizeEvent(httpStatus, reportedCode, pollCount));
                break;
            case AKE:
                akeCount++;
                tracker.trackEvent(new SetupAkeEvent(httpStatus, akeCount, reportedCode));
                break;
        }
    }

    public void reportEnvironment(String environment) {
        if (tracker == null) {
            return;
        }
        tracker.identifyUser(environment);
    }

    private InternalErrorCode normalizeError(InternalErrorCode code) {
        return code != null ? code : InternalErrorCode.UNKNOWN_ERROR;
    }

}
