package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * A chainable byte buffer for TLV building. Lengths are BER encoded.
 */
public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream write(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    /**
     * The shortest BER length: 05, 81 FF, 82 01 00.
     */
    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write((byte) length);
        }
        return writeLength(length, length <= 0xFF ? 1 : 2);
    }

    /**
     * A BER length in a fixed number of bytes: writeLength(0x10, 2) gives 82 00 10.
     */
    public FluentOutputStream writeLength(int length, int lengthBytes) {
        write((byte) (0x80 | lengthBytes));
        for (int i = lengthBytes - 1; i >= 0; i--) {
            write((byte) (length >> (8 * i)));
        }
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
