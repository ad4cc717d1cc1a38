/*
 * Runs a callback on a WorkThread at a fixed interval, or just once when singleBeat is set,
 * passing it the object given to schedule. Scheduling goes through replace, which drops any
 * pending copy of this pulse before queuing it again.
 */
package com.assaabloy.mobilekeys.api.concurrency;

public class Pulse<TCallbackObject> implements Runnable {

    private final boolean singleBeat;
    private final PulseCallback pulseCallback;
    private long interval;
    private WorkThread workThread;
    private TCallbackObject callbackObject;
    private boolean canceled;

    public Pulse(WorkThread workThread, PulseCallback<TCallbackObject> pulseCallback, long interval, boolean singleBeat) {
        this.workThread = workThread;
        this.interval = interval;
        this.pulseCallback = pulseCallback;
        this.singleBeat = singleBeat;
    }

    public Pulse(WorkThread workThread, PulseCallback<TCallbackObject> pulseCallback, long interval) {
        this(workThread, pulseCallback, interval, false);
    }

    @Override
    public void run() {
        // Checked so that a beat already queued or running when cancel was called neither invokes
        // the callback nor schedules itself again.
        if (!canceled) {
            pulseCallback.onPulsation(callbackObject);
            if (!singleBeat) {
                workThread.replace(this, interval);
            }
        }
    }

    public void schedule(TCallbackObject callbackObject, long delay) {
        this.callbackObject = callbackObject;
        // Clears an earlier cancel, so a canceled pulse can be restarted.
        canceled = false;
        workThread.replace(this, delay);
    }

    public void schedule(TCallbackObject callbackObject) {
        schedule(callbackObject, interval);
    }

    public void schedule() {
        schedule(null, interval);
    }

    public void schedule(long delay) {
        schedule(null, delay);
    }

    public void cancel() {
        canceled = true;
        workThread.removeCallbacks(this);
    }

    public boolean isCanceled() {
        return canceled;
    }
}
