/*
 * One secure-messaging entry: a known type plus its value. It is encoded as the type's tag byte,
 * then the length, then the value.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

public class SecureDataTag {
    private final SecureData.Tags type;
    private final byte[] data;

    static SecureDataTag createTag(SecureData.Tags type, byte[] tagData) {
        return new SecureDataTag(type, tagData);
    }

    static SecureDataTag createTag(SecureData.Tags type) {
        // The entry has an empty value, so it encodes as the tag byte followed by a length of
        // zero.
        return new SecureDataTag(type, new byte[0]);
    }

    SecureDataTag(SecureData.Tags type, byte[] tagData) {
        this.type = type;
        this.data = ArrayUtils.copy(tagData);
    }

    public SecureData.Tags getType() {
        return type;
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public int length() {
        // This is the length of the full encoding, with the tag and length bytes included, not the
        // length of the value alone. It rebuilds the bytes on every call.
        return toByteArray().length;
    }

    public byte[] toByteArray() {
        return new FluentOutputStream()
                .write(type.tagNumber())
                .writeLength(data.length)
                .write(data)
                .toByteArray();
    }

    @Override
    public String toString() {
        // Prints the type name, a space, then the value in hex, which is the form
        // SecureData.toString joins.
        return type.name() + ' ' + HexUtils.toHex(data);
    }
}
