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

        final SyncTask newSyncTask;
        try {
            newSyncTask = transactionSource.execute();
        } finally {
            // Set even when execute throws, so a failed task does not leave the runner busy.
            done = true;
            transactionSource = null;
        }
        executor.execute(new TaskRunnable(newSyncTask));
    }

    public boolean isDone() {
        return done;
    }

}
