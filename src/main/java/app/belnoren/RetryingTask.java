/*
 * Runs a Callable on a ScheduledExecutorService and retries it with growing delays until it
 * reports success or runs out of retries. Each run either reschedules this same object or
 * finishes. Finishing hands the result's follow-up SyncTask to the scheduler as a TaskRunnable and
 * completes the future with set, so get() returns the last Result.
 */
package app.belnoren;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingTask extends FutureTask<RetryingTask.Result> {

    private final static Logger LOG = LoggerFactory.getLogger(RetryingTask.class);

    private final ScheduledExecutorService scheduler;
    private final RetryConfig backoff;
    private int retryCount = 0;
    private int delay;
    private final Callable<Result> task;

    public static final Result NO_RESULT = new Result(false, null);

    public RetryingTask(ScheduledExecutorService scheduler, Callable<Result> task, RetryConfig backoff) {
        super(task);
        this.task = task;
        this.scheduler = scheduler;
        this.backoff = backoff;
        this.delay = backoff.getTimeout();
    }

    private void reschedule() {
        scheduler.schedule(this, delay, backoff.getTimeUnit());
        // The delay grows geometrically: with a timeout of 2 and getAttempts 3, the retries wait
        // 2, then 6, then 18 units.
        delay = delay * backoff.getAttempts();
    }

    private void deliver(SyncTask result) {
        if (result != null) {
            scheduler.execute(new TaskRunnable(result));
        }
    }

    @Override
    public void run() {
        Result result = NO_RESULT;
        try {
            // An exception leaves NO_RESULT, which counts as a failure and has no follow-up to
            // deliver.
            result = task.call();
        } catch (Exception e) {
            LOG.warn("Exception while executing task.", e);
        }

        if (!result.success) {
            retryCount++;
            // With getRetries 2 the task runs at most three times; the third failure raises
            // retryCount to 3 and gives up.
            if (retryCount > backoff.getRetries()) {
                LOG.warn("Task did not complete after {} retries, giving up.", backoff.getRetries());
                deliver(result.followUp);
                set(result);
            } else {
                LOG.debug("Task was not successful, resubmitting (num retries: {})", retryCount);
                reschedule();
            }
        } else {
            deliver(result.followUp);
            set(result);
        }
    }

    public static class Result {

        public final boolean success;
        public final SyncTask followUp;

        public Result(boolean success, SyncTask followUp) {
            this.success = success;
            this.followUp = followUp;
        }

    }

}
