package com.assaabloy.seos.access.domain;

/**
 * A data object of any tag outside the Seos applet's own range.
 */
public final class DataObject extends WritableSeosObjectBase {

    public DataObject(SeosTag tag, byte[] data) {
        super(tag, data, false, AmrObjectPriority.DATA_PRIORITY);
    }

    static class Parser implements Parsable<DataObject> {
        @Override
        public DataObject parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new DataObject(tag, data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return true;
        }
    }
}
