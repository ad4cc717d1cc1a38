/*
 * Turns the end of a reader session into reporting calls. Each report builds a fresh
 * OpeningReporter from the tracker provider. reportOpening passes along the reader, the status,
 * the session, the opening type, the stage at which the session stopped and the elapsed time.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderEventReporter {

  private static final Logger LOG = LoggerFactory.getLogger(ReaderEventReporter.class);

  /**
   * Maps the session's disconnect state to a reporting stage; null and unlisted states give
   * UNKNOWN.
   */
  private OpeningReporter.OpeningStage mapState(ConnectionState state) {
    if (state == null) {
      return OpeningReporter.OpeningStage.UNKNOWN;
    }
    switch (state) {
      case CONNECTING:
        return OpeningReporter.OpeningStage.CONNECT;
      case CONNECTED:
      case DISCOVERED:
        return OpeningReporter.OpeningStage.SERVICE_DISCOVERY;
      case SUBSCRIBING:
        return OpeningReporter.OpeningStage.SUBSCRIBE_TO_SERVICE;
      case RECEIVE:
      case TRANSMIT:
        return OpeningReporter.OpeningStage.DATA_TRANSFER;
    }

    return OpeningReporter.OpeningStage.UNKNOWN;
  }

  public void reportOpening(TrackerProvider provider, OpeningStatus openingStatus, BleSession session, long callbackTimeMs) {
    OpeningTriggerAction trigger = session.getTrigger();
    Reader reader = trigger.reader();
    OpeningReporter.OpeningStage state = mapState(session.getDisconnectReason());
    // Elapsed whole seconds since callbackTimeMs, truncated: a callback 2,900 ms ago reports 2.
    long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - callbackTimeMs);

    OpeningReporter reporter = createReporter(provider);

    reporter.reportOpening(reader, openingStatus, session, trigger.openingType(), state, durationSeconds);
  }

  public void reportClosed(TrackerProvider provider) {
    OpeningReporter reporter = createReporter(provider);

    reporter.reportUnlockEvents();
  }

  /**
   * Reporting does not fail its caller here: an exception thrown by provider.get() or by the
   * constructor is logged rather than propagated.
   */
  private OpeningReporter createReporter(TrackerProvider provider) {
    OpeningReporter reporter;

    // falls back to a reporter created with null if initialization fails
    try {
      reporter = new OpeningReporter(provider.get());
    } catch (Exception e) {
      LOG.warn("Failed to initialize event reporting", e);
      reporter = new OpeningReporter(null);
    }
    return reporter;
  }

}
