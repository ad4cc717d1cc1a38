/*
 * Sends a script's APDUs one at a time, in list order, over one connection and collects each
 * response. The loop stops after the first response whose status is invalid, and that response is
 * still included. So the result list can be shorter than the script.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script of APDUs on a connection, up to the first that fails.
 */
public class SeosOfflineScriptExecutor {
    private final ApduConnection connection;

    public SeosOfflineScriptExecutor(ApduConnection connection) {
        this.connection = connection;
    }

    /**
     * An empty script gives an empty list; an IOException from send propagates and the responses
     * collected so far are lost.
     */
    public List<ApduResult> execute(List<ApduCommand> commands) throws IOException {
        List<ApduResult> results = new ArrayList<>();
        for (ApduCommand command : commands) {
            ApduResult result = connection.send(command);
            results.add(result);
            // A 61xx answer counts as valid, so the script moves on without sending GET RESPONSE.
            if (!result.isValidStatus()) {
                break;
            }
        }
        return results;
    }
}
