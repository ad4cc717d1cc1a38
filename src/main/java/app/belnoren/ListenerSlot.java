/*
 * Holds at most one no-argument callback: setting one replaces the previous one, and notifying
 * does nothing while the slot is empty or cleared.
 */
package app.belnoren;

public class ListenerSlot {

    public interface Callback {
        void onEvent();
    }

    private Callback listener;

    public ListenerSlot() {
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onEvent();
        }
    }
}
