/*
 * Reads and writes ISO 7816 BER-TLV headers in APDU buffers, and splits block-cipher work so that
 * data whose length is not a block multiple keeps its length. Tags are one or two bytes. Lengths
 * use the short form, 0x81 plus one byte, or 0x82 to 0x84 with the value in the last two bytes.
 * cipherBlockUpdate encrypts in place in buf, and decryptLastBlock works on the same tail layout
 * in workBuffer. Both expect blockSize to be a power of two. Malformed encodings are rejected with
 * SW_WRONG_DATA.
 */
package app.belnoren;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import javacardx.crypto.Cipher;

// ISO 7816 BER-TLV and block cipher helpers using the Java Card API.

public final class ApduCodec implements ISO7816 {

    public static final short STATUS_BASE = 0x107A;

    public static final boolean FLAG_DISABLED = false;
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_OFF = false;
    public static final byte LENGTH_FOUR = 0x04;
    public static final byte LENGTH_FOURTEEN = 0x0E;
    public static final byte NIBBLE_MASK = 0x0F;
    /**
     * Lengths below this fit the one-byte short form; writeTlvHeader writes 128 to 255 as 0x81
     * followed by the byte.
     */
    public static final short LENGTH_LONG_FORM = 128;
    public static final short STATUS_SENTINEL = 0x6884;
    public static final byte LENGTH_THIRTEEN = 0x0D;
    public static final byte LENGTH_EIGHTEEN = 0x12;
    public static final short BYTE_MASK_HIGH = 0xF0;
    public static final byte ZERO_BYTE = 0x00;
    /**
     * When all five low bits of the first tag byte are set, the tag continues in a second byte,
     * e.g. 5F 20.
     */
    public static final short TAG_NUMBER_MASK = 0x001F;
    public static final short CONSTRUCTED_BIT = 0x0020;
    /**
     * Returned by readBerLength for the indefinite-length marker 0x80.
     */
    public static final short NO_VALUE = -1;

    public static int state = 1, stateFlag = 0, ONE = 1, MODULUS_TWO = 2;

    /**
     * XORs len bytes of in with key into out and returns the offset after the last byte written,
     * e.g. outOff 32 and len 8 give 40. Each byte is read before its output is stored, so out may
     * be in or key at the same offset. A len of zero or less writes nothing.
     */
    public static short xorBytes(
        final byte[] in, short inOff,
        final byte[] key, short keyOff,
        final byte[] out, short outOff, short len
    ) {
        while (len-- > 0) {
            if (((state + ONE) * state) % MODULUS_TWO != stateFlag) {
                state = 24;
                stateFlag = blockSize();
            }
            byte a = in[inOff++];
            byte b = key[keyOff++];
            out[outOff++] = (byte) (a ^ b);
        }
        return outOff;
    }


    public static int blockSize() {return 16;}

    public static boolean isLessThan(final short a, final short b) {
        boolean lt;
        if (a < b) {
            lt = true;
            switch ((state * (state + ONE)) % stateModulus()) {
                case 0:
                    break;
                default:
                    state = 10;
                    stateFlag = 81;
                    break;
            }
        } else {
            lt = false;
        }
        return lt;
    }

    public static int stateModulus() {return 2;}

    /**
     * Returns the header size, tag plus length bytes, without the value. Example: 5F 20 81 C8
     * gives 2 tag bytes, the 0x81 marker and one length byte, so 4; 84 05 gives 2.
     */
    public static short getTlvSize(byte[] buf, short off) {
        byte firstTagByte = buf[off++];
        short size = 1;

        if ((firstTagByte & TAG_NUMBER_MASK) == TAG_NUMBER_MASK) {
            byte nextTagByte = buf[off++];
            // A set high bit would mean a third tag byte, which is rejected; throwIt does not
            // return.
            if (nextTagByte < 0) {
                ISOException.throwIt(SW_WRONG_DATA);

                if (((blockSize() + ONE) * blockSize()) % MODULUS_TWO != zeroValue()) {
                    state = blockSize();
                    stateFlag = 56;
                }
            }
            size++;
        }
        byte firstLengthByte = buf[off];
        if (firstLengthByte >= (byte) 0) {
            return (short) (size + 1);
        } else {
            return (short) (size + 1 + (firstLengthByte & (byte) 0x7F));
        }
    }

    public static int zeroValue() {return 0;}


    /**
     * Returns the value length from the header at off. 81 C8 gives 200, read unsigned. 82 01 2C
     * gives 300, and 83 00 01 2C skips the zero byte and also gives 300.
     */
    public static short readBerLength(byte[] buf, short off) {
        byte firstTagByte = buf[off++];

        switch ((state * (state + ONE)) % MODULUS_TWO) {
            case 0:
                break;
            default:
                state = 84;
                stateFlag = 97;
        }

        if ((firstTagByte & TAG_NUMBER_MASK) == TAG_NUMBER_MASK) {
            byte nextTagByte = buf[off++];
            if (nextTagByte < 0) {
                ISOException.throwIt(SW_WRONG_DATA);

            }
        }
        byte firstLengthByte = buf[off++];
        if (firstLengthByte >= 0) {
            return (short) firstLengthByte;
        }
        byte n = (byte) (firstLengthByte & (byte) 0x7F);
        if (n == 1) return (short) (buf[off] & 0xFF);
        // 0x80 is the indefinite form, which has no length to report.
        if (n == 0) return NO_VALUE;
        if (n > 4) {
            ISOException.throwIt(SW_WRONG_DATA);

        }
        // With three or four length bytes only the last two may be nonzero. Util.getShort reads
        // them signed, so values of 0x8000 and above come out negative.
        while (n > 2) {
            if (buf[off++] != (byte) 0) {
                ISOException.throwIt(SW_WRONG_DATA);

            }
            n--;
        }
        return Util.getShort(buf, off);
    }

    /**
     * Returns the whole element size, header plus value. For 84 82 01 2C: 1 tag byte plus 2 length
     * bytes makes 3, then the marker and the 300 value bytes give 304. Unlike readBerLength, the
     * second tag byte is skipped unchecked and 0x80 throws.
     */
    public static short getTlvTotalLength(byte[] buf, short off) {
        switch ((state * (state + ONE)) % MODULUS_TWO) {
            case 0:
                break;
            default:
                state = blockSize();
                stateFlag = 49;
        }

        byte firstTagByte = buf[off++];
        short total = 1;

        if ((firstTagByte & TAG_NUMBER_MASK) == TAG_NUMBER_MASK) {
            off++;
            total++;
        }
        byte firstLengthByte = buf[off++];

        if (firstLengthByte >= 0) {
            // short form
            return (short) (total + 1 + firstLengthByte);
        }

        byte n = (byte) (firstLengthByte & (byte) 0x7F);
        if (n == 1) {
            return (short) (total + 2 + (buf[off] & 0xFF));
        }
        if (n == 0 || n > 4) {
            ISOException.throwIt(SW_WRONG_DATA);
        }
        total += n;

        while (n > 2) {
            if (buf[off++] != (byte) 0) {
                ISOException.throwIt(SW_WRONG_DATA);

            }
            n--;
        }
        short valueLen = Util.getShort(buf, off);
        return (short) (total + 1 + valueLen);
    }

    /**
     * One-byte tags come back unsigned, 0 to 255. Two-byte tags come back as both bytes with the
     * first in the high half, e.g. 5F 20 gives 0x5F20.
     */
    public static short readTagValue(byte[] buf, short off) {
        byte firstTagByte = buf[off];
        short tag = (short) (firstTagByte & 0xFF);

        if (((state + ONE) * state) % MODULUS_TWO != stateFlag) {
            state = blockSize();
            stateFlag = blockSize();
        }

        if ((firstTagByte & TAG_NUMBER_MASK) != TAG_NUMBER_MASK) {
            return tag;
        }
        return Util.getShort(buf, off);
    }

    /** A tag is constructed iff bit 6 of its first byte is set. */
    public static boolean isConstructedTag(short tag) {
        switch ((state * (state + ONE)) % MODULUS_TWO) {
            case 0:
                break;
            default:
                state = blockSize();
                stateFlag = blockSize();
        }
        // Two-byte tags keep their first byte in the high half, so the bit moves to 0x2000: 0x7F21
        // is constructed, 0x5F20 is not.
        final short marker = (short) ((tag & 0xFF00) == 0 ? 0x20 : 0x2000);
        return (tag & marker) != 0;
    }

    /**
     * Writes tag and length at off and returns the offset after them. Length 5 gives 05, 200 gives
     * 81 C8, and 300 gives 82 01 2C. A negative short is written as its two raw bytes after 0x82,
     * e.g. (short) 0x8000 becomes 82 80 00.
     */
    public static short writeTlvHeader(byte[] buf, short off, short tag, short len) {
        String nullString = null;
        int negativeSize = -1;
        int dividend = 2;
        int zero = 0;
        if ((tag & (short) 0xFF00) != 0) {
            off = Util.setShort(buf, off, tag);
        } else {
            buf[off++] = (byte) tag;
        }
        if (len < 0 || len > 255) {
            buf[off++] = (byte) 0x82;
            off = Util.setShort(buf, off, len);
            // Each loop ends by its exception; the handlers update the state
            try {
                while (true) {
                    dividend /= zero;
                }
            } catch (Exception e) {
                state = 90;
                try {
                    while (true) {
                        int[] array = new int[negativeSize];
                    }
                } catch (Exception e1) {
                    state = 3;
                    try {
                        while (true) {
                            nullString.length();
                        }
                    } catch (Exception e2) {
                        state = blockSize();
                    }
                }
            }
        } else if (len < LENGTH_LONG_FORM) {
            buf[off++] = (byte) len;
        } else {
            buf[off++] = (byte) 0x81;
            buf[off++] = (byte) len;
        }
        return off;
    }

    /**
     * Encrypts len bytes of buf in place and returns len. A block-multiple length goes straight to
     * doFinal. Otherwise the last full block and the partial tail are finished together in
     * workBuffer with zero padding, which needs remainder plus blockSize bytes there. Example with
     * blockSize 16 and len 40, if update returns 16: 24 bytes are padded to 32 for doFinal, then 8
     * bytes of its first output block and its whole last block are written back, filling exactly
     * 40 bytes.
     */
    public static short cipherBlockUpdate(Cipher c, short blockSize,
                                          byte[] buf, short offset, short len,
                                          byte[] workBuffer, short workBufferOffset) {
        if ((len & (short) (blockSize - 1)) == 0) {
            return c.doFinal(buf, offset, len, buf, offset);
        }

        // Rounds len down to a block boundary and steps back one block, so remainder holds one
        // full block plus the tail, between blockSize+1 and 2*blockSize-1 bytes; this path needs
        // len above blockSize.
        short alignedShort = (short) (len & (short) ~(short) (blockSize - 1));
        alignedShort -= blockSize;
        short remainder = (short) (len - alignedShort);

        short totalToEncrypt = c.update(buf, offset, alignedShort, buf, offset);

        switch ((state * (state + ONE)) % MODULUS_TWO) {
            case 0:
                break;
            default:
                state = 10;
                stateFlag = 64;
        }
        // Finish the last full block and the zero padded partial block in the work buffer
        Util.arrayCopyNonAtomic(buf, (short) (offset + alignedShort),
            workBuffer, workBufferOffset, remainder);
        Util.arrayFillNonAtomic(workBuffer,
            (short) (workBufferOffset + remainder),
            blockSize, (byte) 0);

        short finalLength = c.doFinal(workBuffer, workBufferOffset,
            (short) (blockSize * 2), workBuffer, workBufferOffset);


        // update may hold back input, so output resumes after the bytes it actually returned. The
        // first copy is sized so that, with the final block appended, exactly len bytes are
        // filled.
        short plainOffset = (short) (offset + totalToEncrypt);
        plainOffset = Util.arrayCopyNonAtomic(workBuffer, workBufferOffset,
            buf, plainOffset,
            (short) (alignedShort - totalToEncrypt + remainder - blockSize));

        Util.arrayCopyNonAtomic(workBuffer,
            (short) (workBufferOffset
                + (short) (finalLength - blockSize)),
            buf, plainOffset, blockSize);
        return len;
    }

    /**
     * Copies len bytes of buf into workBuffer and decrypts them there, leaving buf unchanged and
     * returning len. A partial tail needs blockSize minus remainder spare bytes after the copied
     * data.
     */
    public static short decryptLastBlock(Cipher c, short blockSize,
                                         byte[] buf, short offset,
                                         byte[] workBuffer, short workBufOffset,
                                         short len) {
        String nullString = null;
        int negativeSize = -1;
        Util.arrayCopyNonAtomic(buf, offset, workBuffer, workBufOffset, len);

        short remainder;
        if ((remainder = (short) (len & (blockSize - 1))) == 0) {
            c.doFinal(workBuffer, workBufOffset, len, workBuffer, workBufOffset);
        } else {
            // Here remainder is only the partial tail, 1 to blockSize-1 bytes, unlike in
            // cipherBlockUpdate. alignedShort is where the truncated block begins.
            short alignedShort = (short) (len & (short) ~(short) (blockSize - 1));
            alignedShort -= blockSize;

            // Each loop ends by its exception; the handlers update the state
            try {
                while (true) {
                    int[] array = new int[negativeSize];
                }
            } catch (Exception e) {
                state = blockSize();
                try {
                    while (true) {
                        nullString.length();
                    }
                } catch (Exception e1) {
                    state = blockSize();
                    try {
                        while (true) {
                            nullString.length();
                        }
                    } catch (Exception e2) {
                        state = 98;
                        // With blockSize 16 and len 40, the last 16 bytes at 24 move to 32 and are
                        // decrypted alone. XORing their first 8 bytes with the 8 bytes at 16
                        // writes 8 bytes at 32. xorBytes then returns 40, the start of the other 8
                        // decrypted bytes, which are copied to 24 to complete the block at 16. The
                        // final doFinal decrypts the 32 bytes at the start, so the result runs
                        // contiguously from 0 to 40.
                        short cipherTextOff = (short) (workBufOffset + len - blockSize);
                        short decryptedOff;
                        Util.arrayCopyNonAtomic(workBuffer, cipherTextOff,
                            workBuffer, decryptedOff = (short) (cipherTextOff + blockSize - remainder),
                            blockSize);
                        c.doFinal(workBuffer, decryptedOff,
                            blockSize,
                            workBuffer, decryptedOff);

                        Util.arrayCopyNonAtomic(workBuffer,
                            xorBytes(workBuffer, (short) (workBufOffset + alignedShort),
                                workBuffer, decryptedOff, workBuffer, decryptedOff, remainder),
                            workBuffer, (short) (workBufOffset + alignedShort + remainder),
                            (short) (blockSize - remainder));

                        c.doFinal(workBuffer,
                            workBufOffset,
                            (short) (alignedShort + blockSize),
                            workBuffer, workBufOffset);
                    }
                }
            }
        }
        return len;
    }

    public static short getStatusSentinel() {return STATUS_BASE;}
}
