package app.belnoren;

import javacard.framework.Shareable;

public interface SlotBuffer extends Shareable {
    short computeByteValue(short first, short second, byte value);

    short computeChecksum(byte[] buffer, short first, short second, short third);

    short computeSum(short first, short second, short third, short fourth);

    short computeValue(short first, short second, short third);

    void configure(short first, short second, short third, short fourth, short fifth, short sixth);

    short exchangeData(short first, short second, byte[] buffer, short third, short fourth);

    short getFirstValue(short first, short second);

    short getFourthValue(short first, short second);

    short getLength();

    short getMaxLength();

    short getMinLength();

    short getSecondValue(short first, short second);

    short getStatus();

    short getThirdValue(short first, short second);

    byte readBlock(byte[] buffer, short first, short second, short third, short fourth);

    byte readByte(short first, short second);

    byte readBuffer(byte[] buffer, short first);

    byte readFlag(short first, short second, short third, short fourth, short fifth);

    short readBytes(byte[] buffer, short first, short second, short third, short fourth);

    short readShort(short first, short second, short third, short fourth);

    byte compareBytes(short first, short second, short third, short fourth);

    short readUnsignedShort(short first, short second);

    void resetState();

    void sendCommand(short first, short second, short third);

    void sendPayload(short first, short second, short third, byte[] buffer, short fourth);

    void setFlags(short first, short second);

    void setMode(short first);

    void setKey(byte[] buffer, short first);

    short writeBytes(short first, short second, byte[] buffer, short third, short fourth);

    short writeShort(short first, short second, short third, short fourth, short fifth);
}
