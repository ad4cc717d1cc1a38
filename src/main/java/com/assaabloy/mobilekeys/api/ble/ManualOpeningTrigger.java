/*
 * Adds scanner-backed helpers to an opening trigger: listing readers, picking the closest one,
 * opening one and fetching the connection listener. Opening requires the trigger to be started,
 * and fetching the listener requires it to be created, both with a scanner attached.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.Collections;
import java.util.List;

/**
 * An abstract implementation implementing scanning operations.
 */
public abstract class ManualOpeningTrigger extends OpeningTrigger {

    public List<Reader> listReaders() {
        final BleScanner bleScanner = getBleScanner();
        if (bleScanner != null) {
            return bleScanner.listReaders();
        }

        // An empty list is returned when no scanner is attached, for example before create or
        // after destroy.
        return Collections.emptyList();
    }

    public Reader getClosestReaderByOpeningType(OpeningType openingType) {
        final List<Reader> readers = listReaders();
        // Relies on the scanner's nearest-first order, so the first reader that both supports the
        // type and is in range for it wins. Returns null if no reader matches.
        for (final Reader reader : readers) {
            if (reader.supportsOpeningType(openingType) && reader.isInRange(openingType)) {
                return reader;
            }
        }

        return null;
    }

    public Reader getClosestReader() {
        final List<Reader> readers = listReaders();
        if (!readers.isEmpty()) {
            return readers.get(0);
        }

        return null;
    }

    public void openReader(Reader reader, OpeningType openingType) {
        final BleScanner bleScanner = getBleScanner();
        // Throws instead of ignoring the request, so callers learn that scanning has not started.
        if (bleScanner != null && isStarted()) {
            bleScanner.open(reader, openingType);
        } else {
            throw new IllegalStateException("Trying to open reader when not scanning, please verify that scanning has started");
        }
    }

    public ReaderConnectionListener connectionListener() {
        final BleScanner bleScanner = getBleScanner();
        if (bleScanner != null && isCreated()) {
            return bleScanner.getReaderConnectionListener();
        } else {
            throw new IllegalStateException("Trying to open reder when not scanning, please verify that scanning is created");
        }
    }

}
