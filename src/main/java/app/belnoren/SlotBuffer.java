package app.belnoren;

import javacard.framework.Shareable;

public interface SlotBuffer extends Shareable {
    short computeByteValue(short slotId, short offset, byte value);

    short computeChecksum(byte[] source, short sourcePos, short destSlotId, short destPos);

    short computeSum(short slotId, short offset, short tag, short length);

    short computeValue(short slotId, short offset, short value);

    void configure(short srcSlot, short srcOffset, short writePos, short dstSlot, short padding, short srcEnd);

    short exchangeData(short sourceId, short srcPos, byte[] destBuffer, short destPos, short length);

    short getFirstValue(short slotId, short offset);

    short getFourthValue(short slotId, short offset);

    short getLength();

    short getMaxLength();

    short getMinLength();

    short getSecondValue(short slotId, short offset);

    short getStatus();

    short getThirdValue(short slotId, short offset);

    byte readBlock(byte[] compareBuffer, short bufferPos, short slotId, short slotPos, short length);

    byte readByte(short slotId, short offset);

    byte readBuffer(byte[] destBuffer, short destPos);

    byte readFlag(short srcSlotId, short srcPos, short dstSlotId, short dstPos, short length);

    short readBytes(byte[] destBuffer, short destPos, short slotId, short srcPos, short length);

    short readShort(short slotIndex, short srcIdx, short dstIdx, short len);

    byte compareBytes(short slotId, short posA, short posB, short length);

    short readUnsignedShort(short slotId, short offset);

    void resetState();

    void sendCommand(short srcSlotId, short srcPos, short length);

    void sendPayload(short srcSlotId, short srcPos, short totalLength, byte[] workBuffer, short workPos);

    void setFlags(short firstSlot, short secondSlot);

    void setMode(short slotId);

    void setKey(byte[] source, short sourcePos);

    short writeBytes(short slotId, short srcPos, byte[] destBuffer, short destPos, short length);

    short writeShort(short srcSlotId, short srcPos, short dstSlotId, short dstPos, short length);
}
