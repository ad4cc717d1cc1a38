package app.belnoren;

/**
 * A reader session as the scan service drives it: it schedules the connection, resets, and
 * tells whether it is still open.
 */
public interface SessionControl {

  boolean scheduleConnection();

  void reset();

  boolean isOpen();

}
