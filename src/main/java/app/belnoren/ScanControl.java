package app.belnoren;

/**
 * Readiness and completion checks for a scan, plus a reset.
 */
public interface ScanControl {

  boolean isReady();

  void reset();

  boolean isComplete();

}
