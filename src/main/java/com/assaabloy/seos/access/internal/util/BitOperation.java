package com.assaabloy.seos.access.internal.util;

public final class BitOperation {

    private BitOperation() {

    }

    /**
     * pos is a shift count on an int, so only 0 to 31 are meaningful. Java masks larger values.
     */
    public static int setBit(int value, int pos, boolean set) {
        return writeBit(value, pos, toBit(set));
    }

    /**
     * Sets a bit at the specified position.
     */
    public static byte withBitByte(byte value, int pos, boolean set) {
        // The result is cast back to byte, so bits above 7 are dropped.
        return (byte) writeBit(value, pos, toBit(set));
    }

    /**
     * Sets a bit at the specified position.
     */
    public static int writeBit(int value, int pos, int bit) {
        if (bit == 0) {
            value &= ~(1 << pos);
        } else {
            value |= (1 << pos);
        }
        return value;
    }

    /**
     * Restrict integer value to a single byte. Bits outside range [0-255]
     * are removed.
     */
    public static byte asByte(int value) {
        return (byte) (value & 0xFF);
    }

    /**
     * Checks if the bit at the specified position is set.
     */
    public static boolean isBitSet(byte value, int pos) {
        // Sign extension of value does not change positions 0 to 7.
        return ((value >> pos) & 1) != 0;
    }

    /**
     * Converts a boolean to an integer value, either 0 or 1.
     */
    private static int toBit(boolean value) {
        return value ? 1 : 0;
    }

}
