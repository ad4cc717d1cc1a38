package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TaskExecutor that has a dedicated single thread executor for scheduling {@link app.belnoren.TransactionTask} items.
 * <p>
 * Only one <code>Task</code> sent to {@link #executeBlocking(app.belnoren.Task)} may be in progress at a time.
 */
public class TaskRunner implements TaskExecutor {

    private final static Logger LOG = LoggerFactory.getLogger(TaskRunner.class);

    /*
     * A reference to the latest blocking TransactionTask scheduled through the dedicated single Threaded scheduler.
     * Used by `isBusy()` to determine internal state.
     */
    private TransactionTask currentTask;

    /**
     * One thread runs every task in submission order, blocking or not, including backoff retries.
     */
    private final ScheduledExecutorService scheduler;

    private class SingleThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "SingleExecutorTaskRunner");
        }
    }

    private final Executor executor;

    /**
     * Construct a new TaskRunner
     *
     * @param executor the executor handed to each scheduled TransactionTask.
     */
    public TaskRunner(Executor executor) {
        // The thread is named SingleExecutorTaskRunner, which makes it identifiable in thread
        // dumps.
        scheduler = Executors.newSingleThreadScheduledExecutor(new SingleThreadFactory());
        this.executor = executor;
    }

    @Override
    public synchronized boolean isBusy() {
        // Only the latest blocking task counts; tasks sent through execute() never make the runner
        // busy.
        return currentTask != null && !currentTask.isDone();
    }

    @Override
    public synchronized void executeBlocking(Task task) {
        LOG.debug("Executing blocking task: {}", task.getClass().getSimpleName());
        // Rejects with SDK_BUSY instead of queueing behind the running task.
        if (isBusy()) {
            throw new ApiException(InternalErrorCode.SDK_BUSY);
        }

        currentTask = new TransactionTask(task, executor);
        scheduler.execute(currentTask);
    }

    @Override
    public synchronized void execute(Task task) {
        LOG.debug("Executing task: {}", task.getClass().getSimpleName());
        scheduler.execute(new TransactionTask(task, executor));
    }

    @Override
    public void scheduleBackoff(Task task) {
        LOG.debug("Scheduling backoff task: {}", task.getClass().getSimpleName());
        // Bypasses the busy check and retries with RetryConfig defaults on the same scheduler
        // thread.
        scheduler.execute(new RetryingTask(scheduler, new BackoffTaskCall(this, task), RetryConfig.defaults()));
    }
}
