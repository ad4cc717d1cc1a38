package app.belnoren;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits APDUs into fragments and parses received fragments.
 */
public final class ApduFragmenter {
    /** Min MTU */
    public static final int MIN_MTU = 23;
    public static final int MAX_MTU = 512;

    /** Bytes of the MTU reserved for the header */
    public static final int HEADER_SIZE = 3;

    /**
     * The minimum fragment body size must be at least 1 (since first byte in a fragment body
     * is reserved for fragment flags)
     */
    public static final int MIN_PAYLOAD_SIZE = 1;

    private int maxBodySize;
    private int chunkSize;

    public ApduFragmenter() {
        this.setMtu(MIN_MTU);
    }

    /**
     * Set the maximum transmission unit (MTU) used for segmentation and reassembly.
     *
     * @param mtu the MTU in bytes in the range from {@link #MIN_MTU} to {@link #MAX_MTU} (other values will cause {@link IllegalArgumentException})
     */
    public void setMtu(final int mtu) {
        if (mtu < MIN_MTU || mtu > MAX_MTU) {
            throw new IllegalArgumentException("Illegal MTU size: " + mtu);
        }

        // The body excludes the header, and each chunk leaves one byte for the flags. For example,
        // MTU 23 gives a body of 20 and chunks of 19.
        this.maxBodySize = mtu - HEADER_SIZE;
        this.chunkSize = this.maxBodySize - MIN_PAYLOAD_SIZE;
    }

    /**
     * Segments an APDU into fragments, ready to be exchanged with the peer device.
     *
     * @param apdu APDU data to be exchanged
     * @return a list of fragments, each fitting the current MTU
     */
    public List<ProtocolV1Fragment> fragment(final byte[] apdu) {
        final List<ProtocolV1Fragment> fragments = new ArrayList<>();

        // An empty APDU yields no chunks, so it produces an empty fragment list, not a STAND_ALONE
        // fragment.
        final List<byte[]> chunks = split(apdu, this.chunkSize);
        // For example, a 50-byte APDU at MTU 23 splits into 19, 19 and 12 bytes. These become
        // INITIAL 2, INTERMEDIATE 1 and FINAL 0.
        final int chunkTotal = chunks.size(); // Number of chunks (i.e. fragments)

        if (chunkTotal == 1) {
            fragments.add(new ProtocolV1Fragment(ProtocolV1Fragment.FragmentType.STAND_ALONE, 0, apdu));
        } else {
            for (int chunkNum = 0; chunkNum < chunkTotal; chunkNum++) {
                if (chunkNum == 0) {
                    fragments.add(new ProtocolV1Fragment(ProtocolV1Fragment.FragmentType.INITIAL, chunkTotal - 1, chunks.get(chunkNum)));
                } else if (chunkNum == chunkTotal - 1) {
                    fragments.add(new ProtocolV1Fragment(ProtocolV1Fragment.FragmentType.FINAL, 0, chunks.get(chunkNum)));
                } else {
                    // The number counts the fragments still to follow this one.
                    fragments.add(new ProtocolV1Fragment(ProtocolV1Fragment.FragmentType.INTERMEDIATE, chunkTotal - 1 - chunkNum, chunks.get(chunkNum)));
                }
            }
        }

        return fragments;
    }

    /**
     * The input must hold at least the flag byte, and its length counts that byte. The low five
     * bits give the fragment number, 0 to 31.
     */
    public ProtocolV1Fragment parse(byte[] fragBytes) {
        if (fragBytes.length > this.maxBodySize) {
            throw new IllegalArgumentException(
                    "Fragment body max size exceeded. Allowed: " + this.maxBodySize +
                            ", recieved: " + fragBytes.length);
        }

        // Fragment flags (type & number) are sent in the first byte
        return new ProtocolV1Fragment(
                ProtocolV1Fragment.FragmentType.fromHeaderByte(fragBytes[0]),
                (byte) (fragBytes[0] & 0x1F),
                fragBytes.length > 1 ? Arrays.copyOfRange(fragBytes, 1, fragBytes.length) : new byte[0]);
    }


    private List<byte[]> split(final byte[] source, final int chunkSize) {
        final List<byte[]> chunks = new ArrayList<>();
        final ByteArrayInputStream stream = new ByteArrayInputStream(source);

        while (stream.available() > 0) {
            // Chunks are full size except the last, which takes whatever remains.
            final byte[] chunk = new byte[Math.min(chunkSize, stream.available())];

            if (stream.read(chunk, 0, chunk.length) != chunk.length) {
                throw new IllegalStateException("Failed to read bytes from input stream while splitting APDU");
            }

            chunks.add(chunk);
        }

        return chunks;
    }
}
