package app.belnoren;

/**
 * Runs the SDK's tasks off the caller's thread and hands their results to the callback executor.
 */
public interface TaskExecutor {
    boolean isBusy();

    /**
     * Runs a task that may not overlap another blocking one; throws an ApiException with SDK_BUSY
     * while one runs.
     */
    void executeBlocking(Task task);

    void execute(Task task);

    /**
     * Runs the task once no blocking task runs, retrying with a growing delay.
     */
    void scheduleBackoff(Task task);
}
