package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/**
 * Scanning API, scanning for BLE readers.
 */
public interface BleScanner {

    /**
     * List all readers currently in range.
     * @return A list with all readers in range. Readers nearest in range located at the front.
     */
    List<Reader> listReaders();

    /**
     * Open a specified {@link Reader Reader} by <code>OpeningType</code>.
     * @param reader the <code>Reader</code> that should be opened
     * @param openingType the <code>OpeningType</code> to use for opening
     */
    void open(Reader reader, OpeningType openingType);

    /**
     * Get the ReaderConnectionListener to attach.
     * @return the ReaderConnectionListener
     */
    ReaderConnectionListener getReaderConnectionListener();
}
