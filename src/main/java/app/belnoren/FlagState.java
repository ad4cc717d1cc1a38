/*
 * A sync task with no work; its finished flag is fixed at construction and isFinished reports it
 * unchanged.
 */
package app.belnoren;

public class FlagState implements SyncTask {
    private final boolean isFinished;

    public FlagState(boolean isFinished) {
        this.isFinished = isFinished;
    }

    @Override
    public void execute() {
        // Do nothing
    }

    @Override
    public boolean isFinished() {
        return isFinished;
    }
}
