/*
 * Carries a timer name and the handler to report to; on expiry it logs and passes the name to
 * onError, which is how the handler tells the APDU and fragment timers of TimingMonitor apart.
 */
package app.belnoren;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProtocolTimer {

    private static final Logger log = LoggerFactory.getLogger(ProtocolTimer.class);

    private final GattCallbacks timeoutHandler;
    private final String timerType;

    public ProtocolTimer(GattCallbacks timeoutHandler, String timerType) {
        this.timeoutHandler = timeoutHandler;
        this.timerType = timerType;
    }

    public void onTimeout() {
        log.warn("Protocol timer {} expired, type: {}", hashCode(), timerType);
        timeoutHandler.onError(timerType);
    }
}
