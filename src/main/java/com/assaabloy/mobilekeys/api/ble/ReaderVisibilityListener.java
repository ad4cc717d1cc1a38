/*
 * One callback per kind of change: a reader appeared, was updated or disappeared.
 */
package com.assaabloy.mobilekeys.api.ble;

public interface ReaderVisibilityListener {
    void onReaderAppeared(Reader reader);

    void onReaderUpdated(Reader reader);

    void onReaderDisappeared(Reader reader);
}
