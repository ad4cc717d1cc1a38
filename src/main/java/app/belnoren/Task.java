/*
 * Synchronous unit of work that reports its outcome as a SyncTask, which CombinedTask uses to
 * chain steps.
 */
package app.belnoren;

public interface Task {
    SyncTask execute();
}
