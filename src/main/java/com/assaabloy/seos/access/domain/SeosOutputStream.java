/*
 * Builds a tag-length-value byte stream from writable Seos objects by appending each object's tag
 * bytes, encoded length and data, in call order, to one shared buffer.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Optional;

class SeosOutputStream {
    private FluentOutputStream output = new FluentOutputStream();

    public void writeSeosObject(WritableSeosObject object) {
        byte[] data = object.seosData();
        // An object whose data is null or empty is skipped unless it asks to be written empty. In
        // that case a null payload becomes zero bytes, so the tag is written with length 0.
        if (object.writeEmpty() || (data != null && data.length > 0)) {
            byte[] objectData = Optional.ofNullable(data).orElse(new byte[0]);
            output.write(object.seosTag().toBytes())
                    .writeLength(objectData.length)
                    .write(objectData);
        }
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }

    public int size() {
        return output.size();
    }
}
