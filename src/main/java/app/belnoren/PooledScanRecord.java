/*
 * Reusable holder for one advertisement: address, RSSI, raw bytes and time. Records come from a
 * static free list through obtain and go back through recycle. The pool is a singly linked list
 * threaded through next and holds at most 20 records; records recycled beyond that are left to
 * garbage collection. Byte arrays are copied on the way in and on the way out.
 */
package app.belnoren;

import java.util.Arrays;

public class PooledScanRecord {
    // Recycled instances are kept in a small linked pool
    private static final Object POOL_LOCK = new Object();
    private static PooledScanRecord sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 20;

    public PooledScanRecord next;
    private boolean recycled;

    private String address;
    private byte[] scanRecord;
    private int rssi;
    private long timestamp;

    private PooledScanRecord() {

    }

    public static PooledScanRecord obtain(String address, int rssi, byte[] scanRecord, long timestamp) {
        final PooledScanRecord copy;
        synchronized (POOL_LOCK) {
            // Takes the head of the free list and clears its recycled mark before reuse.
            if (sPool != null) {
                copy = sPool;
                sPool = copy.next;
                copy.next = null;
                copy.recycled = false;
                sPoolSize--;
            } else {
                copy = new PooledScanRecord();
            }
        }
        copy.address = address;
        copy.rssi = rssi;
        // The copy keeps later changes to the caller's array out of the record.
        copy.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
        copy.timestamp = timestamp;
        return copy;
    }

    public void recycle() {
        synchronized (POOL_LOCK) {
            // The recycled flag makes a second recycle do nothing, so a record cannot be pushed
            // onto the free list twice and link to itself.
            if (!recycled) {
                scanRecord = null;
                rssi = 0;
                timestamp = 0;
                address = null;
                recycled = true;
                if (sPoolSize < MAX_POOL_SIZE) {
                    next = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }

    public boolean isRecycled () {
        return recycled;
    }

    public byte[] getScanRecord() {
        // Valid only before recycle, which sets the array to null.
        return Arrays.copyOf(scanRecord, scanRecord.length);
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAddress() {
        return address;
    }
}
