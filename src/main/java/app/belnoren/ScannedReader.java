/*
 * Immutable snapshot of a scanned reader that stores the RSSI, last scan time, movement and a
 * copied history, and returns them from the Reader accessors.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScannedReader extends Reader {

  private final int rssiValue;
  private final long lastScanTime;
  private final Reader.Movement movement;
  private final List<Long> history;


  public ScannedReader(int rssi, long lastScan, String address, String name, ReaderInfo profile,
                       Reader.Movement movement, List<Long> history) {
    super(address, name, profile);
    this.rssiValue = rssi;
    this.lastScanTime = lastScan;
    this.movement = movement;
    // Copying and then wrapping keeps later changes to the caller's list out of this snapshot.
    this.history = Collections.unmodifiableList(new ArrayList<>(history));
  }

  @Override
  public int rssi() {
    return rssiValue;
  }

  @Override
  public int normalizedFilteredRssi() {
    // Returns the same stored value as rssi(), with no further normalization here.
    return rssiValue;
  }

  @Override
  public long lastScan() {
    return lastScanTime;
  }

  @Override
  public List<Long> scanHistory() {
    return history;
  }

  @Override
  public Movement getMovement() {
    return movement;
  }

}
