/*
 * Adapts a SyncTask to Runnable so that run() calls its execute().
 */
package app.belnoren;

public class TaskRunnable implements Runnable {

	private SyncTask task;

	public TaskRunnable(SyncTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		this.task.execute();
	}
}
