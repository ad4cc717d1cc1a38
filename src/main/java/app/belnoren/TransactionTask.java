package app.belnoren;

import java.util.concurrent.Executor;

/**
 * A runnable that can only be executed once, and allows to query its status.
 */
public class TransactionTask implements Runnable {

    private final Executor executor;
    private Task transactionSource;
    private boolean done = false;

    public TransactionTask(final Task source, final Executor executor) {
        this.transactionSource = source;
        this.executor = executor;
    }

    @Override
    public void run() {
        // A task may complete only once; a second run throws.
        if (done) {
            throw new IllegalStateException("Task has already completed!");
        }

        final SyncTask newSyncTask = transactionSource.execute();
        // Set only after execute returns. If execute throws, done stays false and the task can run
        // again.
        done = true;
        executor.execute(new SyncTaskRunner(newSyncTask));
        // Drops the source once its result has been handed to the executor.
        transactionSource = null;
    }

    public boolean isDone() {
        return done;
    }

}
