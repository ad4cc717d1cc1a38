package com.assaabloy.mobilekeys.api;

/**
 * ProgressEvent. Used for notifying about progress.
 */
public class ProgressEvent {
    private ProgressType progressType;

    /**
     * Stored as given and never changed afterwards; there is no setter.
     */
    public ProgressEvent(ProgressType progressType) {
        this.progressType = progressType;
    }

    /**
     * Get {@link ProgressType}.
     *
     * @return ProgressType
     */
    public ProgressType progressType() {
        return progressType;
    }
}
