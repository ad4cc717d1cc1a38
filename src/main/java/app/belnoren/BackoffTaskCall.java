/*
 * Wraps a Task as a Callable that runs it only when the TaskRunner says it is not busy. When busy,
 * it returns RetryingTask.NO_RESULT without touching the task.
 */
package app.belnoren;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackoffTaskCall implements Callable<RetryingTask.Result> {

	private static final Logger logger = LoggerFactory.getLogger(BackoffTaskCall.class);

	private final TaskRunner taskRunner;
	private final Task taskSource;

	public BackoffTaskCall(TaskRunner taskRunner, Task taskSource) {
		this.taskRunner = taskRunner;
		this.taskSource = taskSource;
	}

	@Override
	public RetryingTask.Result call() throws Exception {
		if (!this.taskRunner.isBusy()) {
			logger.debug("Task is allowed to execute: {}", this.taskSource.getClass().getSimpleName());
			SyncTask task = this.taskSource.execute();
			// The true flag marks that the task source ran, and the SyncTask it produced travels
			// with the result.
			return new RetryingTask.Result(true, task);
		} else {
			logger.debug("TaskRunner is busy doing something else. Backing off...");
			return RetryingTask.NO_RESULT;
		}
	}
}
