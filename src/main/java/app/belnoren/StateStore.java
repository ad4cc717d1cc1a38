package app.belnoren;

/**
 * Keeps the secure element's stored state; saveState takes its file blocks.
 */
public interface StateStore {
    StoredState loadState();
    boolean saveState(byte[][] files);
    void clearState();
}
