/*
 * Reads consecutive BER TLVs from a byte array, keeping its place in position. readRawObject
 * decodes one tag, one length and one value into a plain SeosObjectBase. readObject passes that
 * result to the first registered parser that accepts it. readFields uses the raw reader to split a
 * record into a map from tag to value.
 */
package com.assaabloy.seos.access.domain;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.assaabloy.seos.access.util.SeosException;

/**
 * Reads BER TLVs one after the other; null at the end of the data.
 */
public class SeosInputStream {
    /**
     * The parser list is built once for the class and shared by every stream.
     */
    private static final List<Parsable> PARSERS = ParserFactory.registeredParsers();

    private final byte[] data;
    private int position;

    public SeosInputStream(byte[] data) {
        // Null input is treated as empty, so the first read returns null.
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * The next TLV as the object its tag stands for.
     */
    @SuppressWarnings("unchecked")
    public SeosObject readObject() throws IOException {
        SeosObject raw = readRawObject();
        if (raw == null) {
            return null;
        }
        for (Parsable<?> parser : PARSERS) {
            // The TLV's own tag is passed as both the tag and the parent.
            if (parser.canParse(raw.seosTag(), raw.seosTag(), raw.seosData())) {
                return parser.parse(raw.seosTag(), raw.seosTag(), raw.seosData());
            }
        }
        // This line is reached only if no parser accepts the TLV.
        return raw;
    }

    public SeosObject readRawObject() throws IOException {
        if (position >= data.length) {
            return null;
        }
        int tag = next();
        // If the first byte's low five bits are all set, more tag bytes follow until a byte has
        // its high bit clear. For example, DF 46 gives 0xDF46, and FF 81 02 gives 0xFF8102.
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                b = next();
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        int length = next();
        // In the long form, 81 or 82 gives one or two length bytes. For example, 81 90 means 144
        // bytes and 82 01 00 means 256. Lengths 00 to 7F are the length itself.
        if (length > 0x80) {
            int lengthBytes = length & 0x7F;
            if (lengthBytes > 2) {
                throw new IOException("Unsupported length of " + lengthBytes + " bytes");
            }
            length = 0;
            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) | next();
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite length is not supported");
        }
        // This check keeps a declared length that runs past the end from reading beyond the array.
        // Because length is at most FFFF, the sum cannot overflow.
        if (position + length > data.length) {
            throw new IOException("TLV of " + length + " bytes runs past the end of the data");
        }
        byte[] value = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return new SeosObjectBase(new SeosTag(tag), value);
    }

    /**
     * Every byte is read through this method, so running out of data in the middle of a tag or
     * length throws instead of reading out of bounds.
     */
    private int next() throws IOException {
        if (position >= data.length) {
            throw new IOException("Unexpected end of data");
        }
        return data[position++] & 0xFF;
    }

    /**
     * The values of a record of primitive TLVs, by tag.
     */
    static Map<Integer, byte[]> readFields(byte[] data) {
        Map<Integer, byte[]> fields = new HashMap<>();
        SeosInputStream in = new SeosInputStream(data);
        try {
            for (SeosObject field = in.readRawObject(); field != null; field = in.readRawObject()) {
                fields.put(field.seosTag().tag(), field.seosData());
            }
        } catch (IOException e) {
            // A malformed record becomes a SeosException, so callers such as the
            // EndpointParameters and Metadata constructors do not declare IOException.
            throw new SeosException("Failed to read record", e);
        }
        return fields;
    }
}
