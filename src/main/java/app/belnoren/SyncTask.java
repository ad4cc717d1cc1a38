/*
 * Sync work unit exposing an execute step and a completion check.
 */
package app.belnoren;

public interface SyncTask {
	void execute();

	boolean isFinished();
}
