package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * The server is not ready: ask again after the delay.
 */
public class PollForMoreData extends SetupCommand {

    private long pollDelayMillis;

    public long getPollDelayMillis() {
        return pollDelayMillis;
    }
}
