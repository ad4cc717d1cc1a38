package app.belnoren;

/**
 * Notified when the first reader comes into range and when the last one leaves.
 */
public interface ReaderRangeListener {

    void onReadersInRange();

    void onNoReadersInRange();

}
