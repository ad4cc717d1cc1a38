/*
 * Turns BLE advertisement scan records into ReaderInfo values. It reads each tagged element in
 * turn and keeps the last 128-bit UUID, the last name and the last filter element it finds.
 * Filters come from a SparseArray keyed by a 16-bit id. The default filter is stored under 302,
 * and the allocations given to the constructor are parsed with the default filter as their base.
 * Parse failures fall back to the defaults rather than throwing.
 */
package app.belnoren;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.UUID;

import uuuuuu.AdvertisementObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorDataRegistry {
    private static final Logger logger = LoggerFactory.getLogger(VendorDataRegistry.class);

    private static final byte UUID128_TYPE = 0x07;
    private static final byte ANY_TYPE = (byte) 0xFF;
    private static final byte SHORT_NAME_TYPE = (byte) 0x08;
    private static final byte COMPLETE_NAME_TYPE = (byte) 0x09;

    private static final byte DEFAULT_PROXIMITY_THRESHOLD = (byte) 0xd8;
    private static final byte DEFAULT_SEAMLESS_THRESHOLD = (byte) 0xbf;
    private static final byte DEFAULT_MOTION_THRESHOLD = (byte) 0xce;

    public static final ReaderInfo DEFAULT_FILTER = new ReaderInfo(
            ANY_TYPE,
            DEFAULT_PROXIMITY_THRESHOLD,
            DEFAULT_SEAMLESS_THRESHOLD,
            DEFAULT_MOTION_THRESHOLD,
            false,
            Collections.emptySet());

    public static final UUID DEFAULT_SERVICE_UUID =
            UUID.fromString("ff29052e-75b8-40cb-b41c-2404a5a31a53");

    /**
     * Public and mutable. Lookups fall back to DEFAULT_FILTER for ids that are not present.
     */
    public SparseArray<ReaderInfo> filtersById = new SparseArray<>();

    public VendorDataRegistry(SparseArray<byte[]> allocations) {
        // Default filter under id 0x012E
        filtersById.append(302, DEFAULT_FILTER);

        // For each allocated filter index, parse the data and store it in the registry
        for (int i = 0; i < allocations.size(); i++) {
            // SparseArray.append falls back to put when a key is not above the last one, so an
            // allocation with id 302 replaces the default entry.
            int filterIndex = allocations.keyAt(i);
            ReaderInfo advFilter = ReaderInfo.parse(allocations.valueAt(i), DEFAULT_FILTER);
            filtersById.append(filterIndex, advFilter);
        }
    }

    public ReaderInfo parseAdvertisement(byte[] scanRecord) {
        UUID serviceUuid = DEFAULT_SERVICE_UUID;
        ReaderInfo usedFilter = DEFAULT_FILTER;
        String name = "";

        try {
            RecordInputStream reader = new RecordInputStream(scanRecord);
            AdvertisementObject element;
            // An exception ends the loop, but values already read are kept. A record with a good
            // UUID followed by a broken element still returns that UUID.
            while ((element = reader.readObject()) != null) {
                switch (element.getTag()) {
                    case UUID128_TYPE:
                        // Values of any other length are ignored, which leaves the previous or
                        // default UUID in place.
                        if (element.getValue().length == 16) {
                            serviceUuid = readLittleEndianUuid(element.getValue());
                        }
                        break;
                    case SHORT_NAME_TYPE:
                    case COMPLETE_NAME_TYPE:
                        name = decodeName(element.getValue());
                        break;
                    case ANY_TYPE:
                        usedFilter = selectFilter(element.getValue());
                        break;
                    default:
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to parse advertisement package");
        }

        return new ReaderInfo(serviceUuid, usedFilter, name);
    }

    public static UUID parseServiceUuid(byte[] scanRecord) {
        UUID serviceUuid = DEFAULT_SERVICE_UUID;

        try {
            RecordInputStream reader = new RecordInputStream(scanRecord);
            AdvertisementObject element;
            while ((element = reader.readObject()) != null) {
                if (element.getTag() == UUID128_TYPE && element.getValue().length == 16) {
                    serviceUuid = readLittleEndianUuid(element.getValue());
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to parse advertisement package");
        }

        return serviceUuid;
    }

    public ReaderInfo selectFilter(byte[] filterPayload) {
        try {
            // The first two bytes are read big-endian and then swapped, giving a little-endian id:
            // bytes 2E 01 become 0x012E, which is 302. Ids of 0x8000 and above turn negative and
            // fall back to the default base. A payload shorter than two bytes throws
            // BufferUnderflowException and returns DEFAULT_FILTER.
            Short id = Short.reverseBytes(ByteBuffer.wrap(filterPayload).getShort());
            return ReaderInfo.parse(filterPayload, filtersById.get(id, DEFAULT_FILTER));
        } catch (RuntimeException e) {
            return DEFAULT_FILTER;
        }
    }

    private static UUID readLittleEndianUuid(byte[] bytes) {
        // The first eight bytes become the least significant half and the next eight the most
        // significant. The result is the 16 bytes in reverse order.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long leastSignificant = buffer.getLong();
        long mostSignificant = buffer.getLong();
        return new UUID(mostSignificant, leastSignificant);
    }

    public static String decodeName(byte[] nameData) {
        // Uses the platform default charset; the bytes are not trimmed or checked.
        return new String(nameData);
    }
}
