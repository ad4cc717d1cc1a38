/*
 * Declares the calls that one applet can make on another applet's object, since extending
 * Shareable is what lets an implementation cross the Java Card firewall. Every number is a short
 * or a byte, as int support is optional on Java Card.
 */
package app.belnoren;

import javacard.framework.Shareable;

public interface SlotBuffer extends Shareable {
    short setByte(short slotId, short offset, byte value);

    short copyTlvIntoSlot(byte[] source, short sourcePos, short destSlotId, short destPos);

    short writeTlvHeader(short slotId, short offset, short tag, short length);

    short setShort(short slotId, short offset, short value);

    void configure(short srcSlot, short srcOffset, short writePos, short dstSlot, short padding, short srcEnd);

    short exportEncrypted(short sourceId, short srcPos, byte[] destBuffer, short destPos, short length);

    short getTlvSize(short slotId, short offset);

    short readTagValue(short slotId, short offset);

    short getSlotCount();

    short getAppletId();

    short getCapacity();

    short readBerLength(short slotId, short offset);

    short getLastSlot();

    short getTlvTotalLength(short slotId, short offset);

    byte compareWithSlot(byte[] compareBuffer, short bufferPos, short slotId, short slotPos, short length);

    byte getByte(short slotId, short offset);

    byte readKey(byte[] destBuffer, short destPos);

    byte compareSlots(short srcSlotId, short srcPos, short dstSlotId, short dstPos, short length);

    /**
     * Across applet contexts, a byte array passed in or out, such as srcBuffer here, must be a
     * global array like the APDU buffer, or the implementing applet gets a SecurityException when
     * it touches it.
     */
    short copyIntoSlot(byte[] srcBuffer, short srcPos, short slotId, short dstPos, short length);

    short copyWithinSlot(short slotIndex, short srcIdx, short dstIdx, short len);

    byte compareBytes(short slotId, short posA, short posB, short length);

    short getShort(short slotId, short offset);

    void resetState();

    void decryptInPlace(short srcSlotId, short srcPos, short length);

    void decryptInPlacePadded(short srcSlotId, short srcPos, short totalLength, byte[] workBuffer, short workPos);

    void swapOrAddSlot(short firstSlot, short secondSlot);

    void removeSlot(short slotId);

    void setKey(byte[] source, short sourcePos);

    short copyFromSlot(short slotId, short srcPos, byte[] destBuffer, short destPos, short length);

    short copyBetweenSlots(short srcSlotId, short srcPos, short dstSlotId, short dstPos, short length);
}
