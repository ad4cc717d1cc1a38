package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.ReaderVersion;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Parsed contents of a reader's manufacturer-specific data payload.
 *
 * <p>Layout:
 * <pre>
 *  bytes 0-1   magic number {@link #MAGIC_NUMBER}, little-endian
 *  byte  2     high nibble = format version (only 1 is accepted)
 *  byte  3     supported opening-type bitmap; high bit clear = compact mode
 *  byte  4     proximity RSSI threshold
 *  byte  5     seamless RSSI threshold
 *  byte  6     optional motion RSSI threshold
 * </pre>
 */
public class ReaderInfo {
    /**
     * 302 is 0x012E, so the payload starts with the bytes 0x2E, 0x01 because it is read
     * little-endian.
     */
    public static final short MAGIC_NUMBER = 302;
    private static final int FIXED_LENGTH = 4;
    public static final int VERSION_V0 = 0;
    /**
     * 0xF0 selects the version nibble of byte 2.
     */
    private static final byte HEADER_NIBBLE_MASK = -16;
    private static final byte HIGH_BIT = -128;
    private byte version = 0;
    private boolean compactMode = false;
    private Set<OpeningType> supportedOpeningTypes;
    private RssiThresholds thresholds;
    private UUID uuid;
    private String name;
    private ReaderInfo descriptor;

    /**
     * Parse a reader's manufacturer-specific data. Returns
     * {@code compatibility} if the payload doesn't qualify (too short, wrong
     * magic, unsupported version or parse failure).
     */
    public static ReaderInfo parse(byte[] data, ReaderInfo compatibility) {
        // Null data (NullPointerException) and payloads shorter than 6 bytes
        // (BufferUnderflowException) both fall through to compatibility.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            short magic = Short.reverseBytes(buffer.getShort());
            if (magic != MAGIC_NUMBER) {
                return compatibility;
            } else {
                // The high nibble holds the version, for example 0x15 gives 1. The low nibble is
                // ignored.
                byte version = (byte) ((buffer.get() & HEADER_NIBBLE_MASK) >>> 4);
                return version != 1 ? compatibility : parseBody(buffer, version);
            }
        } catch (Exception e) {
            return compatibility;
        }
    }

    private static ReaderInfo parseBody(ByteBuffer buffer, byte version) {
        Set<OpeningType> supported = new HashSet();
        byte flags = buffer.get();
        // The same byte carries both the compact flag and the opening-type bits.
        boolean compactMode = (flags & HIGH_BIT) == 0;

        OpeningType[] openingTypes = OpeningType.values();
        int count = openingTypes.length;

        for(int i = 0; i < count; ++i) {
            OpeningType openingType = openingTypes[i];
            if ((flags & openingType.supportedBitMask()) > 0) {
                supported.add(openingType);
            }
        }

        // Thresholds are passed on as signed bytes, so 0xC8 arrives as -56.
        byte proximityThreshold = buffer.get();
        byte seamlessThreshold = buffer.get();
        byte motionThreshold = 0;
        // The sixth byte, the motion threshold, is optional and defaults to 0. Any bytes after it
        // are ignored.
        if (buffer.hasRemaining()) {
            motionThreshold = buffer.get();
        }

        // EnumSet.copyOf throws on an empty HashSet, so a reader advertising no opening types is
        // parsed as compatibility.
        return new ReaderInfo(version, proximityThreshold, seamlessThreshold, motionThreshold, compactMode, EnumSet.copyOf(supported));
    }

    public ReaderInfo(byte version, int proximityThreshold, int seamlessThreshold, int motionThreshold, boolean compactMode, Set<OpeningType> supportedOpeningTypes) {
        this.version = version;
        this.compactMode = compactMode;
        // The set is stored as given, not copied.
        this.supportedOpeningTypes = supportedOpeningTypes;
        this.thresholds = new RssiThresholds(proximityThreshold, seamlessThreshold, motionThreshold);
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return this.supportedOpeningTypes.contains(openingType);
    }

    public byte getVersion() {
        return this.version;
    }

    public ReaderVersion getReaderVersion() {
        if (this.version == 1) {
            return ReaderVersion.V1;
        } else {
            // Any version other than 0 or 1 maps to V1NA.
            return this.version == 0 ? ReaderVersion.V0 : ReaderVersion.V1NA;
        }
    }

    public boolean isCompact() {
        return this.compactMode;
    }

    public RssiThresholds getThresholds() {
        return this.thresholds;
    }

    /**
     * What an advertisement tells of a reader: its service UUID, its name and its profile, the
     * descriptor.
     */
    public ReaderInfo(UUID uuid, ReaderInfo descriptor, String name) {
        this.uuid = uuid;
        this.descriptor = descriptor;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ReaderInfo getDescriptor() {
        return descriptor;
    }

    /**
     * Timings are read from the descriptor on each call, so it must not be null.
     */
    public RssiThresholds getDescriptorThresholds() {
        return descriptor.getThresholds();
    }

    public String getName() {
        return name;
    }
}
