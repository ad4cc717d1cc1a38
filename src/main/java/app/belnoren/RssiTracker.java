package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.util.filter.ArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.util.filter.SignalFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the filtered RSSI and the scan history.
 */
public final class RssiTracker {
  /**
   * -127 marks that no reading has been taken yet.
   */
  private static final int UNKNOWN_RSSI = -127;
  public static final int MAX_HISTORY = 50;
  private int rssi;
  private SignalFilter filter = new ArmaSignalFilter(0.6);

  private List<Long> history = new ArrayList<>(MAX_HISTORY);

  /**
   * Before the first update, lastScan holds -127, not a timestamp.
   */
  private long lastScan = UNKNOWN_RSSI;

  public RssiTracker() {
    this.rssi = UNKNOWN_RSSI;
  }

  public int getRssi() {
    return rssi;
  }

  public long getLastScan() {
    return lastScan;
  }

  /**
   * This returns the live list, so callers see later updates.
   */
  public List<Long> getHistory() {
    return history;
  }

  /**
   * Updates the {@link RssiTracker} state. In particular rssi is filtered using {@link SignalFilter}
   * and scan history gets updated all the way to {@link #MAX_HISTORY}
   * @param rssi new rssi value
   * @param timeStamp timestamp registered with the {@code rssi} value
   */
  public void update(int rssi, long timeStamp, RssiSensitivity sensitivity) {
    this.lastScan = timeStamp;
    // The filtered value is truncated to int before the sensitivity offset is added. For example,
    // -65.7 becomes -65, and an offset of -5 gives -70.
    this.rssi = ((int) filter.filter(rssi)) + sensitivity.value();
    history.add(timeStamp);
    // Keeps at most 50 timestamps by dropping the oldest.
    if (history.size() > MAX_HISTORY) {
      history.remove(0);
    }
  }

}
