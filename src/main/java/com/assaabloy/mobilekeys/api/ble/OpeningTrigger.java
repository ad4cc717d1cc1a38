package com.assaabloy.mobilekeys.api.ble;

/**
 * This base class for opening of readers. An SDK user is recommended to use the
 * {@link OpeningTriggerMediator}, to let the SDK manage the lifecycle of the
 * OpeningTrigger implementations.
 */
public abstract class OpeningTrigger {

    /**
     * Lifecycle flags. Every public method checks them, so the on* hooks fire only in the matching
     * states.
     */
    private boolean enabled = true;
    private boolean created;
    private boolean started;
    private BleScanner bleScanner;

    public final void create(BleScanner bleScanner) {
        // The scanner is replaced on every call, but onCreate runs only on the first create after
        // construction or after destroy.
        this.bleScanner = bleScanner;

        if (!created) {
            onCreate();
        }
        created = true;
    }

    /**
     * Called when trigger is created.
     */
    public void onCreate() {

    }

    public final void start() {
        // started is set even when the trigger is disabled or not yet created, so a later enable
        // still fires onStart if the trigger has been created by then.
        if (enabled && !started && created) {
            onStart();
        }
        started = true;
    }

    /**
     * Called when trigger is started.
     */
    public void onStart() {

    }

    /**
     * Disabled or not-started triggers always answer noOpening without calling the hook.
     */
    public final OpeningTriggerAction scanReceived(Reader reader) {
        if (enabled && started) {
            return onScanReceived(reader);
        } else {
            return OpeningTriggerAction.noOpening();
        }
    }

    /**
     * Called when a scan is received.
     *
     * @param reader a reader
     * @return <code>OpeningTriggerAction</code>.
     */
    public OpeningTriggerAction onScanReceived(Reader reader) {
        return OpeningTriggerAction.noOpening();
    }

    public final void sessionFinished(String readerAddress, OpeningStatus openingStatus, OpeningType openingType) {
        // Unlike scans, session results are delivered even when not started, as long as the
        // trigger is created and enabled.
        if (enabled && created) {
            onSessionFinished(readerAddress, openingStatus, openingType);
        }
    }

    /**
     * Called when a session has been finished.
     *
     * @param readerAddress The address of the reader with which the session
     *                      has finished.
     * @param openingStatus What status the session ended with.
     * @param openingType What type of opening was performed
     */
    public void onSessionFinished(String readerAddress, OpeningStatus openingStatus, OpeningType openingType) {
    }

    public final void noReadersInRange() {
        if (enabled && started && created) {
            onNoReadersInRange();
        }
    }

    /**
     * Called whenever no readers are in range.
     */
    public void onNoReadersInRange() {

    }

    public final void readersInRange() {
        if (enabled && started && created) {
            onReadersInRange();
        }
    }

    /**
     * Called whenever readers in range.
     */
    public void onReadersInRange() {

    }

    public final void stop() {
        // onStop fires only for an enabled trigger; started is cleared either way.
        if (enabled && started && created) {
            onStop();
        }
        started = false;
    }

    /**
     * Called when trigger is stopped.
     */
    public void onStop() {

    }

    public final void destroy() {
        // Stops first, so onStop runs before onDestroy. The scanner reference is dropped
        // afterwards.
        stop();
        if (created) {
            onDestroy();
        }
        created = false;
        bleScanner = null;
    }

    /**
     * Called when trigger is destroyed.
     */
    public void onDestroy() {

    }

    /**
     * Used for disabling the opening trigger.
     */
    public final void disable() {
        // onStop is called directly, once, and started stays set, so enable can resume with onStart.
        if (enabled && started && created) {
            onStop();
        }
        enabled = false;
    }

    /**
     * Used for enabling the opening trigger.
     */
    public final void enable() {
        // enabled is set before onStart, so code run from onStart sees the trigger as enabled.
        // onStart fires only when the trigger was disabled.
        boolean wasDisabled = !enabled;
        enabled = true;
        if (wasDisabled && started && created) {
            onStart();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isCreated() {
        return created;
    }

    public final boolean isStarted() {
        return started;
    }

    protected BleScanner getBleScanner() {
        return bleScanner;
    }

}
