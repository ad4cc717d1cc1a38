/*
 * Runs two watchdog timers on the work thread for the reader protocol, one for an APDU and one for
 * its fragments, with durations taken from the connection params. Starting a timer puts a new
 * ProtocolTimer into its pulse. When the pulse fires, onPulsation hands that timer back so it
 * reports the timeout to its handler. A timer must be in the canceled state before it is started
 * again, or ReaderProtocolException is thrown.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams;
import com.assaabloy.mobilekeys.api.concurrency.Pulse;
import com.assaabloy.mobilekeys.api.concurrency.PulseCallback;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimingMonitor implements PulseCallback<ProtocolTimer> {

    private static final Logger log = LoggerFactory.getLogger(TimingMonitor.class);

    /**
     * These names are the strings passed to onError on expiry, so handlers can match them to tell
     * which timer ran out.
     */
    static final public String apduTimerName = "APDU timer";
    static final public String fragmentTimerName = "Fragment timer";

    private final Pulse<ProtocolTimer> fragmentTimer;
    private final Pulse<ProtocolTimer> apduTimer;

    public TimingMonitor(WorkThread workThread, ReaderConnectionParams params) {
        fragmentTimer = new Pulse<>(workThread, this, params.getApduFragmentTimeout(), true);
        apduTimer = new Pulse<>(workThread, this, params.getApduTimeout(), true);
    }

    /**
     * fragmentCount is used only in the log line.
     */
    public synchronized void startFragmentTimer(GattCallbacks timeoutHandler, int fragmentCount){
        if (!fragmentTimer.isCanceled()) {
            throw new ReaderProtocolException("Fragment timer already running", true);
        }
        fragmentTimer.cancel();
        ProtocolTimer fragment = new ProtocolTimer(timeoutHandler, fragmentTimerName);
        log.debug("Scheduling fragment timer {} for fragment count: {}", fragment.hashCode(), fragmentCount);
        fragmentTimer.schedule(fragment);
    }

    public synchronized void startApduTimer(GattCallbacks timeoutHandler) {
        if (!apduTimer.isCanceled()) {
            throw new ReaderProtocolException("APDU timer already running", true);
        }
        ProtocolTimer apdu = new ProtocolTimer(timeoutHandler, apduTimerName);
        log.debug("Scheduling apdu timer {}", apdu.hashCode());
        apduTimer.schedule(apdu);
    }

    /**
     * Stops both timers; a timer that is already canceled is left alone.
     */
    public synchronized void cancelAll(){
        cancelApduTimer();
        cancelFragmentTimer();
    }

    public synchronized void cancelApduTimer(){
        if (!apduTimer.isCanceled()) {
            log.debug("Removing callback for APDU timer");
            apduTimer.cancel();
        }
    }

    private synchronized void cancelFragmentTimer(){
        if (!fragmentTimer.isCanceled()) {
            log.debug("Removing callback for fragment timer");
            fragmentTimer.cancel();
        }
    }

    /**
     * Not synchronized itself, but both calls it makes are, so each cancellation still holds the
     * monitor's lock.
     */
    public void close() {
        log.debug("Closing timing monitor, all pending timers canceled");
        cancelApduTimer();
        cancelFragmentTimer();
    }

    @Override
    public void onPulsation(ProtocolTimer pulseData) {
        pulseData.onTimeout();
    }
}
