/*
 * Keeps the set of readers seen in BLE advertisements, keyed by device address, and reports
 * changes to it. Each scan result creates or refreshes a TrackedReader, publishes an appeared or
 * updated ReaderVisibilityEvent on the event bus, and returns the opening trigger mediator's
 * decision for that reader. A cleanup pulse on the work thread periodically drops readers not seen
 * within the scan timeout and publishes disappeared events. Range listeners and the mediator hear
 * only the transitions between an empty and a non-empty set.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.BleScanner;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.Pulse;
import com.assaabloy.mobilekeys.api.concurrency.PulseCallback;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderScanner implements PulseCallback<Void> {

    private static final Logger log = LoggerFactory.getLogger(ReaderScanner.class);

    private final EventBus eventBus;
    private final ScanConfiguration scanConfiguration;
    private final Pulse cleanupPulse;
    private final RssiComparator rssiComparator;
    private final List<ReaderRangeListener> rangeListeners;
    /**
     * Holds at most one TrackedReader per address; whether this map is empty drives the in-range
     * and out-of-range notifications.
     */
    private final Map<String, TrackedReader> readersByAddress;
    private final OpeningTriggerMediator triggerMediator;
    private final VendorDataRegistry vendorDataRegistry;

    public ReaderScanner(
            ScanConfiguration scanConfiguration,
            WorkThread workThread,
            EventBus eventBus
    ) {
        this.rangeListeners = new ArrayList<>();
        this.readersByAddress = new HashMap<>();
        this.rssiComparator = new RssiComparator();
        this.scanConfiguration = scanConfiguration;
        this.eventBus = eventBus;

        // This root trigger from the configuration receives the scanner, the lifecycle calls and
        // every scan snapshot.
        this.triggerMediator = scanConfiguration.getRootOpeningTrigger();

        this.cleanupPulse = new Pulse<>(
                workThread,
                this,
                scanConfiguration.getReaderScanningParams().getScanCleanupInterval()
        );

        this.vendorDataRegistry = new VendorDataRegistry(scanConfiguration.getDefaultAdvertisementVendorData());
    }

    public List<Reader> getReaders() {
        return sortedReaders();
    }

    public void attachScanner(BleScanner bleScanner) {
        triggerMediator.create(bleScanner);
    }

    public void start() {
        // Stopping first lets start be called again to restart the mediator and the cleanup
        // schedule from a stopped state.
        stop();
        triggerMediator.start();
        scheduleCleanup();
    }

    public void stop() {
        cleanupPulse.cancel();
        triggerMediator.stop();
    }

    public void destroy() {
        triggerMediator.destroy();
        rangeListeners.clear();
        readersByAddress.clear();
    }

    public OpeningTriggerAction onScanResult(PooledScanRecord scanResult) {
        // Captured before the insert below, so the readers-in-range notification fires only for
        // the first result after the set was empty.
        boolean wasEmpty = readersByAddress.isEmpty();
        boolean readerAppeared = false;
        String address = scanResult.getAddress();
        TrackedReader reader = readersByAddress.get(address);

        // The advertisement is parsed on every result. Its name also refreshes a known reader,
        // while its descriptor is used only when the reader is first created.
        ReaderInfo vendorInfo = vendorDataRegistry.parseAdvertisement(scanResult.getScanRecord());
        if (reader == null) {
            reader = new TrackedReader(address, vendorInfo.getName(), vendorInfo.getDescriptor());
            readersByAddress.put(address, reader);
            readerAppeared = true;
        }

        RssiSensitivity rssiSensitivity = scanConfiguration.rssiSensitivity();
        reader.updateFromAdvertisement(scanResult, vendorInfo.getName(), rssiSensitivity);

        if (wasEmpty) {
            log.debug("Readers detected in vicinity");
            notifyReadersInRange();
        }

        Reader snapshot = reader.snapshot();

        // Example: with an empty map, the first result from address A notifies range listeners and
        // publishes readerAppeared; the next result from A publishes only readerUpdated.
        if (readerAppeared) {
            eventBus.dispatch(
                    ReaderVisibilityEvent.readerAppeared(snapshot),
                    ReaderVisibilityEvent.class);
        } else {
            eventBus.dispatch(
                    ReaderVisibilityEvent.readerUpdated(snapshot),
                    ReaderVisibilityEvent.class);
        }

        // The mediator gets a snapshot rather than the tracked object, which later results keep
        // updating.
        return triggerMediator.scanReceived(snapshot);
    }

    public void scheduleCleanup() {
        cleanupPulse.schedule();
    }

    public void removeExpiredReaders(long timestamp) {
        boolean hadReaders = !readersByAddress.isEmpty();

        long timeout = scanConfiguration.getReaderScanningParams().getScanTimeout();
        // A reader is dropped when its last scan is older than the timestamp minus the scan
        // timeout. With a timeout of 5000 and a timestamp of 20000, a reader last seen at 14999 is
        // removed and one seen at 15000 is kept.
        long notTakenAt = timestamp - timeout;
        Iterator<TrackedReader> it = readersByAddress.values().iterator();
        while (it.hasNext()) {
            Reader reader = it.next();
            if (notTakenAt > reader.lastScan()) {
                log.debug("Removing expired reader: {}", reader);
                it.remove();

                eventBus.dispatch(
                        ReaderVisibilityEvent.readerDisappeared(((TrackedReader) reader).snapshot()),
                        ReaderVisibilityEvent.class);
            }
        }

        // hadReaders limits the no-readers notification to the sweep that empties a previously
        // non-empty map.
        if (readersByAddress.isEmpty() && hadReaders) {
            log.debug("No readers detected in the vicinity");
            notifyNoReadersInRange();
        }
    }

    public void onSessionFinished(OpeningStatus openingStatus, OpeningTriggerAction action) {
        log.debug("readerSessionFinished()");
        String readerAddress = action.getReaderAddress();
        triggerMediator.sessionFinished(readerAddress, openingStatus, action.openingType());
    }

    public boolean hasReaders() {
        return !readersByAddress.isEmpty();
    }

    private List<Reader> sortedReaders() {
        List<Reader> ret;
        // The copy is taken under the map's monitor, then sorted and wrapped read-only so callers
        // cannot change its order or contents.
        synchronized (readersByAddress) {
            ret = new ArrayList<>(readersByAddress.values());
        }
        Collections.sort(ret, rssiComparator);
        return Collections.unmodifiableList(ret);
    }

    private void notifyReadersInRange() {
        for (ReaderRangeListener rangeListener : rangeListeners) {
            rangeListener.onReadersInRange();
        }
        triggerMediator.readersInRange();
    }

    private void notifyNoReadersInRange() {
        for (ReaderRangeListener rangeListener : rangeListeners) {
            rangeListener.onNoReadersInRange();
        }
        triggerMediator.noReadersInRange();
    }

    public void addRangeListener(ReaderRangeListener rangeListener) {
        this.rangeListeners.add(rangeListener);
    }

    @Override
    public void onPulsation(Void ignored) {
        // Skips the sweep while no readers are tracked; expiry is measured against the wall clock.
        if (hasReaders()) {
            removeExpiredReaders(System.currentTimeMillis());
        }
    }

    private static class RssiComparator implements Comparator<Reader> {

        @Override
        public int compare(Reader reader0, Reader reader1) {
            // The arguments are swapped from the usual order, which gives descending RSSI: a
            // reader at -40 sorts before one at -70.
            return Integer.valueOf(reader1.rssi()).compareTo(reader0.rssi());
        }

    }

}
