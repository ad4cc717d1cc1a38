/*
 * Runs the sub-tasks in order and returns the first result that is not finished, or else the last
 * result; an empty list is rejected, so the loop runs at least once.
 */
package app.belnoren;

import java.util.List;

public class CombinedTask implements Task {

    private final List<Task> tasks;

    public CombinedTask(List<Task> tasks) {
        if (tasks.isEmpty()) {
            throw new IllegalStateException("Combined task bust have at least one sub-task");
        }
        this.tasks = tasks;
    }

    @Override
    public SyncTask execute() {
        SyncTask result = null;
        for (Task task : tasks) {
            result = task.execute();
            if (!result.isFinished()) break;
        }
        return result;
    }
}
