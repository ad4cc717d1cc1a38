package app.belnoren;

public interface Provider {

    /**
     * Supplies the Tracker used by callers.
     */
    Tracker get();

}
