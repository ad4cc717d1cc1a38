/*
 * Supplies a Tracker through get(), which takes no arguments.
 */
package app.belnoren;

public interface TrackerProvider {

    Tracker get();

}
