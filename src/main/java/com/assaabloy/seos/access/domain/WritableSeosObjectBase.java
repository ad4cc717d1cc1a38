/*
 * Holds a tag and its data, together with whether the object is emitted when empty and its
 * priority. It encodes itself by passing itself through a fresh SeosOutputStream.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

class WritableSeosObjectBase extends SeosObjectBase implements WritableSeosObject {
    private final boolean writeEmpty;
    private final AmrObjectPriority amrObjectPriority;

    WritableSeosObjectBase(SeosTag tag, byte[] data, boolean writeEmpty, AmrObjectPriority amrObjectPriority) {
        super(tag, data);
        // A null priority is rejected before any field of this class is set.
        DataValidator.notNull(amrObjectPriority, "amrObjectPriority");
        this.writeEmpty = writeEmpty;
        this.amrObjectPriority = amrObjectPriority;
    }

    @Override
    public boolean writeEmpty() {
        return writeEmpty;
    }

    @Override
    public AmrObjectPriority amrObjectPriority() {
        return amrObjectPriority;
    }

    @Override
    public byte[] tlvEncode() {
        // The result is an empty array when the data is empty and writeEmpty is false, because
        // writeSeosObject then writes nothing.
        SeosOutputStream output = new SeosOutputStream();
        output.writeSeosObject(this);
        return output.toByteArray();
    }
}
