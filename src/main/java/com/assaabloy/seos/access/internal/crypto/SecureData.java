/*
 * Parses and builds secure-messaging data as an ordered list of TLV entries whose single-byte tags
 * are one of five known types. Parsing reads objects from a SeosInputStream until it yields null.
 * It keeps the objects whose tag maps to a known type and drops the rest. Output concatenates each
 * entry's encoding in list order, with the option of leaving out every MAC entry. Lookups return
 * the first entry of a type.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SecureData {
    public enum Tags {
        CRYPTOGRAM((byte) 0x85),
        LENGTH_EXPECTED((byte) 0x97),
        MAC((byte) 0x8E),
        STATUS_WORD((byte) 0x99),
        ALGORITHM_INFO((byte) 0xCD);

        private final byte tag;

        Tags(byte tag) {
            this.tag = tag;
        }

        byte tagNumber() {
            return tag;
        }

        /**
         * Does a linear search over the constants. A byte with no match throws
         * EnumConstantNotPresentException carrying the hex tag, and addIfSecureDataTag relies on
         * that exception to skip unknown tags.
         */
        public static Tags fromTagNumber(byte tag) {
            for (Tags t : Tags.values()) {
                if (t.tag == tag) {
                    return t;
                }
            }
            throw new EnumConstantNotPresentException(Tags.class, HexUtils.toHex(tag));
        }
    }

    /**
     * Insertion order is kept, and it fixes the byte order of toByteArray. Several entries of one
     * type are all kept.
     */
    private final List<SecureDataTag> tags = new ArrayList<>();

    SecureData(List<SecureDataTag> tags) {
        this.tags.addAll(tags);
    }

    SecureData(SecureDataTag... tags) {
        this(Arrays.asList(tags));
    }

    public static SecureData parseFromBytes(byte[] seosSecureData) {
        return new SecureData(parseToTagList(seosSecureData));
    }

    /**
     * Returns the first entry of the given type, or null when there is none, so callers must check
     * for null.
     */
    public SecureDataTag getDataTag(Tags tagClass) {
        for (SecureDataTag tag : tags) {
            if (tag.getType() == tagClass) {
                return tag;
            }
        }
        return null;
    }

    public byte[] toByteArray() {
        FluentOutputStream output = new FluentOutputStream();
        for (SecureDataTag tag : tags) {
            output.write(tag.toByteArray());
        }

        return output.toByteArray();
    }

    /**
     * Skips entries of type MAC wherever they sit in the list. The output equals toByteArray with
     * every MAC entry's bytes removed.
     */
    public byte[] toByteArrayExcludeMac() {
        FluentOutputStream output = new FluentOutputStream();
        for (SecureDataTag tag : tags) {
            if (tag.getType() != Tags.MAC) {
                output.write(tag.toByteArray());
            }
        }

        return output.toByteArray();
    }

    private static List<SecureDataTag> parseToTagList(byte[] seosSecureData) {
        List<SecureDataTag> tags = new ArrayList<>();
        SeosInputStream in = new SeosInputStream(seosSecureData);
        try {
            SeosObject tlv = in.readObject();
            while (tlv != null) {
                addIfSecureDataTag(tags, tlv);
                tlv = in.readObject();
            }
        } catch (IOException e) {
            // Any IOException from reading is rethrown as a SeosException that carries the whole
            // input in hex.
            throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(seosSecureData), e);
        }

        return tags;
    }

    private static void addIfSecureDataTag(List<SecureDataTag> tags, SeosObject tlv) {
        try {
            // The tag number is narrowed to a byte, so only its low 8 bits are matched. For
            // example, a tag of 0x185 would be taken as CRYPTOGRAM (0x85).
            SecureDataTag tag = new SecureDataTag(Tags.fromTagNumber((byte)tlv.seosTag().tag()), tlv.seosData());
            tags.add(tag);
        } catch (EnumConstantNotPresentException e) {
            // unknown tags are silently ignored
        }
    }

    @Override
    public String toString() {
        // Produces the entries' own toString forms, joined by a comma and a space, inside braces,
        // with no trailing separator.
        StringBuilder sb = new StringBuilder();
        sb.append('{');

        Iterator<SecureDataTag> iter = tags.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');

        return sb.toString();
    }
}
