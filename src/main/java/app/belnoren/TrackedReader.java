/*
 * Reader that tracks a filtered RSSI, a scan history and a movement direction from advertisement
 * samples. updateFromAdvertisement renames the reader to the communication address and passes the
 * sample to addRssiSample. addRssiSample updates the RssiTracker, then derives movement from the
 * filtered value. snapshot copies the current values into a ScannedReader.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderVersion;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import java.util.List;

public class TrackedReader extends Reader {
    private final RssiTracker rssiFilter = new RssiTracker();
    private Movement movement;
    private static final int MOVEMENT_THRESHOLD = 5;
    private int lastMovementRssi;

    public TrackedReader(String address, String name, ReaderInfo advertisementPackage) {
        super(address, name, advertisementPackage);
        this.movement = Movement.STATIC;
        // Starting at Integer.MIN_VALUE makes the first sample look like a large rise. A filtered
        // -60 gives a change far above 5, so movement becomes TOWARDS and -60 becomes the
        // reference.
        this.lastMovementRssi = Integer.MIN_VALUE;
    }

    public int rssi() {
        return this.rssiFilter.getRssi();
    }

    /**
     * Returns the same filtered value as rssi().
     */
    public int normalizedFilteredRssi() {
        return this.rssiFilter.getRssi();
    }

    public long lastScan() {
        return this.rssiFilter.getLastScan();
    }

    public List<Long> scanHistory() {
        return this.rssiFilter.getHistory();
    }

    public Movement getMovement() {
        return this.movement;
    }

    public void addRssiSample(int rssi, long scanTimeMillis, RssiSensitivity sensitivity) {
        // Only negative readings are filtered. Samples of 0 or above are dropped and leave
        // movement unchanged.
        if (rssi < 0) {
            this.rssiFilter.update(rssi, scanTimeMillis, sensitivity);
            this.updateMovement(this.rssiFilter.getRssi());
        }

    }

    public ReaderVersion protocolVersion() {
        return this.advertisementPackage.getReaderVersion();
    }

    public void updateFromAdvertisement(PooledScanRecord record, String communicationAddress, RssiSensitivity sensitivity) {
        int rssi = record.getRssi();
        long scanTimeMillis = record.getTimestamp();
        this.setName(communicationAddress);
        this.addRssiSample(rssi, scanTimeMillis, sensitivity);
    }

    public Reader snapshot() {
        return new ScannedReader(this.rssiFilter.getRssi(), this.rssiFilter.getLastScan(), this.address(), this.getName(), this.advertisementPackage, this.movement, this.rssiFilter.getHistory());
    }

    // Movement only changes its reference RSSI once the change exceeds the threshold
    private void updateMovement(int rssi) {
        // With reference -70, a filtered -63 (change 7) gives TOWARDS and moves the reference to
        // -63. A following -66 (change -3) gives STATIC and keeps -63 as the reference.
        int change = rssi - this.lastMovementRssi;
        if (change > MOVEMENT_THRESHOLD) {
            this.movement = Movement.TOWARDS;
            this.lastMovementRssi = rssi;
        } else if (change < -MOVEMENT_THRESHOLD) {
            this.movement = Movement.AWAY;
            this.lastMovementRssi = rssi;
        } else {
            this.movement = Movement.STATIC;
        }

    }


}
