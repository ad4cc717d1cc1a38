/*
 * Range-based trigger for SEAMLESS openings with a timeout of 10 * 1000.
 */
package com.assaabloy.mobilekeys.api.ble;

public class SeamlessOpeningTrigger extends RangeBasedOpeningTrigger {

  private static final int TIMEOUT = 10 * 1000; // 10 seconds

  public SeamlessOpeningTrigger() {
    super(TIMEOUT, OpeningType.SEAMLESS);
  }

  @Override
  boolean isInRange(Reader reader) {
    // Example: a reader that supports PROXIMITY and is in proximity range gives false even inside
    // seamless range; a reader without PROXIMITY gives isInSeamlessRange().
    return !isInProximityRange(reader) && reader.isInSeamlessRange();
  }

  @Override
  void readerOutOfRange() {
    // Nothing to do when the reader goes out of range
  }

  private boolean isInProximityRange(Reader reader) {
    if (reader.supportsOpeningType(OpeningType.PROXIMITY) && reader.isInProximityRange()) {
      return true;
    }
    return false;
  }
}
