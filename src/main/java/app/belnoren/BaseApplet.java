/*
 * Keeps an array of byte buffers ("slots") and lends them to one client applet through the
 * Shareable interface, giving copy, compare, single-value read/write, TLV and AES-CBC operations
 * on slot ranges. Slot 0 is 512 bytes; slot 1 and every slot appended by swapOrAddSlot are 0x7FFF
 * bytes, and count is two below the highest allocated index. configure records a pending in-slot
 * move, and resetState carries it out in chunks whose progress lives in persistent fields, so a
 * call after a power loss continues the move. The ciphers are usable only after setKey has loaded
 * the AES key.
 */
package app.belnoren;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

/**
 * Applet that keeps byte buffers addressed by slot index and offers them to
 * another applet through its shareable interface, with optional AES
 * encryption of slot contents.
 */
public class BaseApplet extends Applet implements SlotBuffer {

    /**
     * Returned unchanged by getAppletId.
     */
    public static final short APPLET_ID = (short) 4218;

    // --- Constants ---
    public static final boolean FLAG_A = true;
    public static final boolean FLAG_B = false;
    public static final boolean FLAG_C = true;
    public static final boolean FLAG_D = true;

    public static final short ZERO_OFFSET = 0x0000;
    public static final byte BYTE_ZERO = (byte) 0;
    public static final short OFFSET_FOUR = (short) 4;
    /**
     * AES block length; the partial-block paths in exportEncrypted and decryptInPlacePadded work
     * in units of this size.
     */
    public static final short BLOCK_SIZE = (short) 16;
    /**
     * As a short, -16 is 0xFFF0, so ANDing a length with it rounds the length down to a multiple
     * of 16.
     */
    public static final short NEG_BLOCK_SIZE = (short) -16;
    /**
     * Largest positive short: the size of every slot except slot 0, and the end bound resetState
     * uses when working out free space behind the data.
     */
    public static final short MAX_SLOT_SIZE = (short) 0x7FFF;
    /**
     * Size of slot 0, the one slot removeSlot refuses to remove.
     */
    public static final short SMALL_SLOT_SIZE = (short) 512;

    // --- Slot buffer storage ---
    private Object[] slots;

    // --- Instance state ---
    private short count;
    /**
     * Set by configure and cleared by resetState, inside a transaction, once the move and the
     * padding copy are done; while it is false, resetState returns at once.
     */
    private boolean pending;
    private short srcSlot;
    /**
     * Signed shift for resetState: a positive value moves the region down by that many bytes and a
     * negative one moves it up.
     */
    private short srcOffset;
    private short srcEnd;
    /**
     * Start of the region; the downward move advances it chunk by chunk, so it also records how
     * far that move has got.
     */
    private short writePos;
    /**
     * End of the region still to be moved upwards; the upward move lowers it chunk by chunk as its
     * progress record.
     */
    private short limit;
    /**
     * resetState passes this value to copyWithinSlot as a destination offset inside srcSlot, not
     * as a slot index.
     */
    private short dstSlot;
    /**
     * Number of bytes after the region end that the final copy moves; the staging area begins this
     * far past the end.
     */
    private short padding;
    /**
     * True while a chunk sits in the staging area and has not yet been committed to its
     * destination.
     */
    private boolean copied;
    private AID ownAid;
    /**
     * Byte 0 holds the latched client AID length (0 while no client has been latched) and bytes 1
     * to 16 hold the AID, 16 being the longest AID length.
     */
    private byte[] aidBuffer;
    private final Cipher decryptCipher;
    private final Cipher encryptCipher;
    private final Key aesKey;

    // Guard state
    private static final boolean TRACE_ENABLED = true;
    /**
     * Static, so one set of these values is shared by every instance and rewritten by the check
     * blocks inside the methods.
     */
    public static int guardValue = 8;
    public static int guardCheck = 0;
    public static int guardStep = 1;
    public static int guardMod = 2;

    @Override
    public short getAppletId() {
        return APPLET_ID;
    }

    /**
     * The slot table has size + 1 entries, and slots 0 and 1 are filled here, so construction
     * needs a table of at least two entries. Passing true as the second argument of
     * Cipher.getInstance lets the ciphers be used while another applet's context is calling in
     * through the shareable interface.
     */
    public BaseApplet(short size) {
        aidBuffer = new byte[(short) 17];
        if (size >= 0) {
            // NOPAD means every doFinal input must be a whole number of 16-byte blocks; the
            // partial-block branches further down keep to this.
            decryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
            encryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
            // The 128-bit key stays uninitialised until setKey, so a cipher call before that
            // throws a CryptoException.
            aesKey = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, (short) 128, false);
        } else {
            decryptCipher = null;
            encryptCipher = null;
            aesKey = null;
        }
        slots = new Object[(short) (size + 1)];
        // Initialize slots 0 and 1 with sized buffers
        slots[0] = new byte[SMALL_SLOT_SIZE];
        slots[1] = new byte[MAX_SLOT_SIZE];
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // Skips the AID length byte, the instance AID and four more bytes. Under the usual install
        // layout (AID length, AID, control-info length, one control byte, data length) this reads
        // the first two bytes of applet data as the size.
        BaseApplet applet = new BaseApplet(Util.getShort(bArray, (short)(bOffset + bArray[bOffset] + 4)));
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = 76;
            guardCheck = guardSeed();
        }
        // Registers under the instance AID carried in the install parameters.
        applet.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    public static int guardSeed() {
        return 57;
    }

    @Override
    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        // aidBuffer is a persistent field, so the latched client survives card resets and
        // reselection.
        if (aidBuffer[0] == 0) {
            // The first client to ask is remembered and is the only one served afterwards
            aidBuffer[0] = clientAID.getBytes(aidBuffer, (short) 1);
            return this;
        } else {
            if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
                guardValue = 54;
                guardCheck = 24;
            }
            // Later requests are served only when the AID bytes match the latched ones; the
            // parameter byte is never consulted.
            if (clientAID.equals(aidBuffer, (short) 1, aidBuffer[0])) {
                return this;
            }
        }
        return null;
    }

    /**
     * Because process returns normally, every command sent to this applet, SELECT included,
     * completes with status 9000 and no data.
     */
    @Override
    public void process(APDU apdu) {
        // No APDU commands are handled; access is through the shareable interface
    }

    @Override
    public short getCapacity() {
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = 87;
            guardCheck = 48;
        }
        // Counts every table entry, including entries not yet filled with a buffer.
        return (short) slots.length;
    }

    @Override
    public short copyWithinSlot(short slotIndex, short srcIdx, short dstIdx, short len) {
        // Source and destination are the same buffer, and the return value is dstIdx + len. The
        // copy is non-atomic, so a tear can leave it half done; resetState's staging flag guards
        // against this.
        byte[] src = (byte[]) slots[slotIndex];
        if ((guardSeed() + guardStep) * guardSeed() % guardModulus() != guardCheck) {
            guardValue = guardSeed();
            guardCheck = 79;
        }
        return Util.arrayCopyNonAtomic(src, srcIdx, (byte[]) slots[slotIndex], dstIdx, len);
    }

    public static int guardModulus() {
        return 2;
    }

    /**
     * Util.arrayCopy is atomic for a persistent destination: after a tear, the destination range
     * holds either all old bytes or all new bytes, unlike copyWithinSlot.
     */
    public void copyBuffer(short slotId, short srcPos, short dstPos, short length) {
        Util.arrayCopy((byte[]) slots[slotId], srcPos, (byte[]) slots[slotId], dstPos, length);
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = 93;
                guardCheck = 69;
                break;
        }
    }

    @Override
    public short copyIntoSlot(byte[] srcBuffer, short srcPos, short slotId, short dstPos, short length) {
        byte[] dst = (byte[]) slots[slotId];
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = 11;
            guardCheck = guardSeed();
        }
        // Returns dstPos + length, ready for a following write.
        return Util.arrayCopyNonAtomic(srcBuffer, srcPos, dst, dstPos, length);
    }

    /**
     * Performs the same copy with the same return value as copyIntoSlot.
     */
    public short storeBytes(byte[] srcBuffer, short srcPos, short slotId, short dstPos, short length) {
        byte[] dst = (byte[]) slots[slotId];
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = guardSeed();
        }
        return Util.arrayCopyNonAtomic(srcBuffer, srcPos, dst, dstPos, length);
    }

    @Override
    public short copyFromSlot(short slotId, short srcPos, byte[] destBuffer, short destPos, short length) {
        byte[] src = (byte[]) slots[slotId];
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = guardSeed();
                guardCheck = 66;
                break;
        }
        // Returns destPos + length.
        return Util.arrayCopyNonAtomic(src, srcPos, destBuffer, destPos, length);
    }

    public short readSlotInto(short slotId, short srcPos, byte[] destBuffer) {
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = guardSeed();
                guardCheck = 98;
                break;
        }
        // Copies from srcPos to the end of the slot into destBuffer at offset 0. For slot 0 (512
        // bytes) with srcPos 500, that is 12 bytes, and it returns 12.
        return Util.arrayCopyNonAtomic((byte[]) slots[slotId], srcPos, destBuffer, ZERO_OFFSET, (short) (((byte[]) slots[slotId]).length - srcPos));
    }

    @Override
    public short copyBetweenSlots(short srcSlotId, short srcPos, short dstSlotId, short dstPos, short length) {
        if ((guardValue + guardStep) * guardValue % guardModulus() != guardCheck) {
            guardValue = guardSeed();
            guardCheck = guardSeed();
        }
        // The two slots may be the same one.
        return Util.arrayCopyNonAtomic((byte[]) slots[srcSlotId], srcPos, (byte[]) slots[dstSlotId], dstPos, length);
    }

    @Override
    public byte compareWithSlot(byte[] compareBuffer, short bufferPos, short slotId, short slotPos, short length) {
        byte[] target = (byte[]) slots[slotId];
        if ((guardSeed() + guardStep) * guardSeed() % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = 38;
        }
        // Returns 0 when the ranges match, -1 when the first differing byte of compareBuffer is
        // less than the slot's byte, and 1 when it is greater.
        return Util.arrayCompare(compareBuffer, bufferPos, target, slotPos, length);
    }

    @Override
    public byte compareBytes(short slotId, short posA, short posB, short length) {
        byte[] arrA = (byte[]) slots[slotId];
        byte[] arrB = (byte[]) slots[slotId];
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = guardSeed();
        }
        // Both ranges lie in the same slot.
        return Util.arrayCompare(arrA, posA, arrB, posB, length);
    }

    @Override
    public byte compareSlots(short srcSlotId, short srcPos, short dstSlotId, short dstPos, short length) {
        byte[] src = (byte[]) slots[srcSlotId];
        byte[] dst = (byte[]) slots[dstSlotId];
        if ((guardValue + guardIncrement()) * guardValue % guardMod != guardCheck) {
            guardValue = 47;
            guardCheck = guardSeed();
        }
        return Util.arrayCompare(src, srcPos, dst, dstPos, length);
    }

    public static int guardIncrement() {
        return 1;
    }

    @Override
    public byte getByte(short slotId, short offset) {
        EntryPoint.ensureReady();
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = guardSeed();
                guardCheck = 9;
                break;
        }
        byte[] buf = (byte[]) slots[slotId];
        // An offset outside the slot throws ArrayIndexOutOfBoundsException.
        return buf[offset];
    }

    @Override
    public short getShort(short slotId, short offset) {
        EntryPoint.ensureReady();
        switch (guardValue * (guardValue + guardIncrement()) % guardMod) {
            case 0:
                break;
            default:
                guardValue = 47;
                guardCheck = guardSeed();
                break;
        }
        byte[] buf = (byte[]) slots[slotId];
        // Big-endian: buf[offset] is the high byte.
        return Util.getShort(buf, offset);
    }

    @Override
    public short setByte(short slotId, short offset, byte value) {
        byte[] buf = (byte[]) slots[slotId];
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = 37;
        }
        buf[offset] = value;
        // Returns the next free offset, so calls can be chained.
        return (short) (offset + (short) 1);
    }

    @Override
    public short setShort(short slotId, short offset, short value) {
        if ((guardSeed() + guardStep) * guardSeed() % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = 10;
        }
        byte[] buf = (byte[]) slots[slotId];
        // Util.setShort returns offset + 2.
        return Util.setShort(buf, offset, value);
    }

    @Override
    public short getLastSlot() {
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = guardSeed();
                guardCheck = 88;
                break;
        }
        // Also the highest index removeSlot accepts.
        return count;
    }

    @Override
    public short getSlotCount() {
        // Index of the last allocated slot: with only slots 0 and 1 present, count is 0 and this
        // returns 1.
        short length = (short) (count + (short) 1);
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = guardSeed();
        }
        return length;
    }

    @Override
    public void swapOrAddSlot(short firstSlot, short secondSlot) {
        short targetSlot = secondSlot;

        // Appends only when secondSlot names the current last slot, and firstSlot is then ignored.
        // Starting from count 0, a call with secondSlot 1 makes count 1 and allocates slots[2];
        // any other secondSlot is a swap.
        if (targetSlot == getSlotCount()) {
            // With size 4 the table has 5 entries. Once count is 3 and slot 4 exists, the next
            // append would need index 5, so 0x6A84 is thrown before anything changes.
            if (count == (short) (slots.length - 2)) {
                ISOException.throwIt((short) 0x6A84);
            }
            // The count and the new buffer reference commit together, so a tear cannot leave count
            // pointing past an empty entry.
            JCSystem.beginTransaction();
            count = (short) (count + (short) 1);
            slots[(short) (count + (short) 1)] = new byte[MAX_SLOT_SIZE];
            JCSystem.commitTransaction();
        } else {
            byte[] tempSlot = (byte[]) slots[secondSlot];
            // Both references change in one transaction; without it, a tear could leave the same
            // buffer in both entries.
            JCSystem.beginTransaction();
            switch (guardValue * (guardValue + guardStep) % guardMod) {
                case 0:
                    break;
                default:
                    guardValue = 81;
                    guardCheck = 47;
                    break;
            }
            slots[secondSlot] = slots[firstSlot];
            slots[firstSlot] = tempSlot;
            JCSystem.commitTransaction();
        }
    }

    @Override
    public void removeSlot(short slotId) {
        // Only indices 1 to count can be removed; slot 0 and the last allocated slot at count + 1
        // get 0x6A82.
        if (slotId == (short) 0 || slotId > count) {
            ISOException.throwIt((short) 0x6A82);
        }

        byte existingTransaction;
        // beginTransaction throws if a transaction is already open, so the method joins the
        // caller's transaction and commits only one it opened itself.
        if ((existingTransaction = JCSystem.getTransactionDepth()) == (byte) 0) {
            JCSystem.beginTransaction();
        }

        short shifter = slotId;
        // Shifts the later references down one place. With count 3 and slotId 2: slots[2] =
        // slots[3], then slots[3] = slots[4], leaving shifter at 4.
        do {
            slots[shifter] = slots[(short) (shifter + (short) 1)];
            shifter++;
        } while (shifter <= count);

        if ((guardValue + guardIncrement()) * guardValue % guardMod != guardCheck) {
            guardValue = 97;
            guardCheck = guardSeed();
        }

        // Clears the old last entry so the table keeps exactly count + 2 leading buffers.
        slots[shifter] = null;
        count = (short) (count - (short) 1);

        if (existingTransaction == (byte) 0) {
            JCSystem.commitTransaction();
        }

        // The removed buffer is no longer referenced from the table, so deletion may reclaim it.
        JCSystem.requestObjectDeletion();
    }

    @Override
    public short exportEncrypted(short sourceId, short srcPos, byte[] destBuffer, short destPos, short length) {
        EntryPoint.ensureReady();
        // Output goes to destBuffer; the slot itself is left unchanged.
        if (this.encryptCipher != null) {
            short ret = Util.arrayCopyNonAtomic((byte[]) slots[sourceId], srcPos, destBuffer, destPos, length);
            short remainder = (short) (length & 0x0F);
            if (remainder == 0) {
                // A doFinal returns the cipher to its post-init state, so each call starts again
                // from the IV set at init.
                encryptCipher.doFinal(destBuffer, destPos, length, destBuffer, destPos);
            } else {
                // Partial last block: ciphertext stealing over the last two blocks
                short fullBlocks = (short) ((length & (byte) 240) - BLOCK_SIZE);
                // Worked case, destPos 0, length 40: remainder 8, fullBlocks 16, prevBlockStart
                // 24, workingPos 32. The 16 bytes at 24 are copied to 32 and processed as one
                // block, so destBuffer needs room up to offset 48.
                short prevBlockStart = (short) ((destPos + length) - BLOCK_SIZE);
                short workingPos;
                Util.arrayCopyNonAtomic(destBuffer, prevBlockStart, destBuffer, workingPos = (short) (prevBlockStart + BLOCK_SIZE - remainder), BLOCK_SIZE);
                encryptCipher.doFinal(destBuffer, workingPos, BLOCK_SIZE, destBuffer, workingPos);
                // The offset returned by ApduCodec.xorBytes is used as the source of the next
                // copy, which fills the 16 - remainder bytes just after the combined remainder
                // bytes.
                short xorResult = ApduCodec.xorBytes(destBuffer, (short) (destPos + fullBlocks), destBuffer, workingPos, destBuffer, workingPos, remainder);
                Util.arrayCopyNonAtomic(destBuffer, xorResult, destBuffer, (short) (destPos + fullBlocks + remainder), (short) (BLOCK_SIZE - remainder));
                // Covers fullBlocks + 16 bytes from destPos, which is 32 bytes for length 40.
                encryptCipher.doFinal(destBuffer, destPos, (short) (fullBlocks + BLOCK_SIZE), destBuffer, destPos);
                if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
                    guardValue = 48;
                    guardCheck = 97;
                }
            }
            // destPos + length from the first copy, whichever branch ran.
            return ret;
        }
        // Without a cipher, the range is copied unchanged.
        return Util.arrayCopyNonAtomic((byte[]) slots[sourceId], srcPos, destBuffer, destPos, length);
    }

    @Override
    public void decryptInPlace(short srcSlotId, short srcPos, short length) {
        Cipher activeCipher;
        if ((activeCipher = this.decryptCipher) != null) {
            byte[] buf = (byte[]) slots[srcSlotId];
            if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
                guardValue = 50;
                guardCheck = guardSeed();
            }
            // With a NOPAD cipher, a length that is not a multiple of 16 makes doFinal throw
            // CryptoException.ILLEGAL_USE.
            activeCipher.doFinal(buf, srcPos, length, (byte[]) slots[srcSlotId], srcPos);
        }
    }

    @Override
    public void decryptInPlacePadded(short srcSlotId, short srcPos, short totalLength, byte[] workBuffer, short workPos) {
        Cipher activeCipher;
        if ((activeCipher = this.decryptCipher) != null) {
            if ((totalLength & (byte) 15) == 0) {
                activeCipher.doFinal((byte[]) slots[srcSlotId], srcPos, totalLength, (byte[]) slots[srcSlotId], srcPos);
            } else {
                // Partial last block: the tail is processed zero-padded in the work buffer
                short workLen = (short) ((short) (totalLength & NEG_BLOCK_SIZE) - BLOCK_SIZE);
                // Worked case, totalLength 40: workLen is 32 - 16 = 16 and tailLen is 24, so the
                // tail always holds one full block plus the partial one (17 to 31 bytes).
                short tailLen = (short) (totalLength - workLen);
                // written may fall short of workLen if the cipher holds input back; the write-back
                // below makes up the difference.
                short written = activeCipher.update((byte[]) slots[srcSlotId], srcPos, workLen, (byte[]) slots[srcSlotId], srcPos);
                // Copies the tail to workBuffer and zero-fills the 16 bytes after it, so
                // workBuffer needs tailLen + 16 bytes from workPos.
                Util.arrayFillNonAtomic(workBuffer, Util.arrayCopyNonAtomic((byte[]) slots[srcSlotId], (short) (srcPos + workLen), workBuffer, workPos, tailLen), BLOCK_SIZE, (byte) 0);
                // Processes 32 bytes from workPos, whatever tailLen is.
                short finalLen = activeCipher.doFinal(workBuffer, workPos, (short) 32, workBuffer, workPos);
                if ((guardValue + guardStep) * guardValue % guardMod != guardExpected()) {
                    guardValue = 83;
                    guardCheck = guardSeed();
                }
                // The inner copy writes (workLen - written) + tailLen - 16 bytes back after the
                // update output, and the outer copy appends the last 16 bytes of the doFinal
                // output. For 40 bytes with written 16, that is 8 bytes and then 16 bytes: the
                // 24-byte tail.
                Util.arrayCopyNonAtomic(workBuffer, (short) (workPos + finalLen - BLOCK_SIZE), (byte[]) slots[srcSlotId],
                    Util.arrayCopyNonAtomic(workBuffer, workPos, (byte[]) slots[srcSlotId], (short) (srcPos + written), (short) ((workLen - written) + tailLen - BLOCK_SIZE)), BLOCK_SIZE);
            }
        }
    }

    public static int guardExpected() {
        return 0;
    }

    @Override
    public void setKey(byte[] source, short sourcePos) {
        Key k;
        // The key is read as 16 bytes from sourcePos. Both ciphers are initialised with it and the
        // default all-zero CBC IV, which also resets any chaining already in progress.
        if ((k = this.aesKey) != null) {
            ((AESKey) k).setKey(source, sourcePos);
            if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
                guardValue = 46;
                guardCheck = guardSeed();
            }
            decryptCipher.init(k, Cipher.MODE_ENCRYPT);
            encryptCipher.init(k, Cipher.MODE_DECRYPT);
        }
    }

    @Override
    public byte readKey(byte[] destBuffer, short destPos) {
        EntryPoint.ensureReady();
        AESKey key = (AESKey) this.aesKey;
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = guardSeed();
        }
        // Returns the key length in bytes, 16 for this key.
        return key.getKey(destBuffer, destPos);
    }

    @Override
    public short getTlvSize(short slotId, short offset) {
        byte[] buf = (byte[]) slots[slotId];
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = 39;
                guardCheck = 73;
                break;
        }
        // Delegates to ApduCodec on the slot's buffer, with the offset passed unchanged.
        return ApduCodec.getTlvSize(buf, offset);
    }

    @Override
    public short readBerLength(short slotId, short offset) {
        switch (guardSeed() * (guardSeed() + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = 8;
                guardCheck = guardSeed();
                break;
        }
        return ApduCodec.readBerLength((byte[]) slots[slotId], offset);
    }

    @Override
    public short getTlvTotalLength(short slotId, short offset) {
        short value = ApduCodec.getTlvTotalLength((byte[]) slots[slotId], offset);
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = 27;
                guardCheck = 20;
                break;
        }
        return value;
    }

    @Override
    public short readTagValue(short slotId, short offset) {
        try {
            int bad = 1; bad = bad / 0;
        } catch (Exception e) {
            guardValue = guardSeed();
        }
        return ApduCodec.readTagValue((byte[]) slots[slotId], offset);
    }

    @Override
    public short writeTlvHeader(short slotId, short offset, short tag, short length) {
        byte[] buf = (byte[]) slots[slotId];
        switch (guardValue * (guardValue + guardStep) % guardMod) {
            case 0:
                break;
            default:
                guardValue = 38;
                guardCheck = 64;
                break;
        }
        return ApduCodec.writeTlvHeader(buf, offset, tag, length);
    }

    @Override
    public short copyTlvIntoSlot(byte[] source, short sourcePos, short destSlotId, short destPos) {
        short got = ApduCodec.getTlvSize(source, sourcePos);
        // The sum of the two ApduCodec results is the number of bytes copied into the slot.
        short total = (short) (got + ApduCodec.getTlvTotalLength(source, sourcePos));
        if ((guardValue + guardStep) * guardValue % guardMod != guardCheck) {
            guardValue = guardSeed();
            guardCheck = 14;
        }
        copyIntoSlot(source, sourcePos, destSlotId, destPos, total);
        // Returns the source position just past the copied element, so consecutive elements can be
        // copied in a loop.
        return (short) (sourcePos + total);
    }

    @Override
    public void resetState() {
        EntryPoint.ensureReady();
        short readPos;
        short availableSpace;
        short endPos;
        if (!pending) {
            return;
        }

        // Worked case, srcOffset 4, writePos 10, srcEnd 100, padding 6: bytes 14 to 99 must end up
        // at 10 to 95.
        readPos = srcOffset;
        endPos = srcEnd;
        short shiftedEnd = (short) (endPos - readPos);
        // A zero shift moves nothing; only the padding copy runs.
        if (readPos != 0) {
            // With no overflow, this holds exactly when the shift is positive, that is, a downward
            // move.
            if (shiftedEnd < srcEnd) {
                // Contents move towards lower offsets: copy from front to back
                boolean bl = readPos > (short) ((availableSpace = (short) ((short) (MAX_SLOT_SIZE - endPos) - padding)) / 2);
                short chunkSize;
                // In that case the free space is 32767 - 100 - 6 = 32661 and 4 is not above half
                // of it, so staging is used. With a direct copy, the chunk equals the shift, so
                // each chunk's destination ends where its source begins and no unread source byte
                // is overwritten.
                if (bl) {
                    chunkSize = readPos;
                } else {
                    // Small shift: stage each chunk in the free space behind the padding
                    chunkSize = availableSpace;
                    // Staging starts just after the padding; the chunk size equals the free space,
                    // so staged data never runs past 0x7FFF.
                    availableSpace = (short) (endPos + padding);
                }

                short writeFrom;
                // Restarting from the persistent writePos lets a call after a tear resume at the
                // first chunk not yet committed.
                for (writeFrom = (short) (writePos + readPos); writeFrom < limit; writeFrom += chunkSize) {
                    // Trims the last chunk: in the worked case the single chunk becomes 86 bytes.
                    if ((short) (limit - writeFrom) < chunkSize) {
                        chunkSize = (short) (limit - writeFrom);
                    }
                    if (bl) {
                        copyWithinSlot(srcSlot, writeFrom, writePos, chunkSize);
                        // A single persistent field update is atomic on Java Card, so writePos
                        // always marks a finished chunk.
                        writePos = (short) (writePos + chunkSize);
                    } else {
                        // If a tear came after staging, the staged copy is reused rather than
                        // re-reading a source that the destination copy may already have
                        // overwritten.
                        if (!copied) {
                            copyWithinSlot(srcSlot, writeFrom, availableSpace, chunkSize);
                            copied = true;
                        }
                        copyWithinSlot(srcSlot, availableSpace, writePos, chunkSize);
                        // Clearing the flag and advancing writePos commit together, so a resume
                        // never repeats a half-recorded step.
                        JCSystem.beginTransaction();
                        copied = false;
                        writePos = (short) (writePos + chunkSize);
                        JCSystem.commitTransaction();
                    }
                }
            } else {
                // Contents move towards higher offsets: copy from back to front
                readPos = (short) -readPos;
                // For an upward move endPos becomes the new end. Example: srcOffset -8 with srcEnd
                // 50 gives shift 8 and endPos 58.
                endPos = shiftedEnd;
                // Destination end of the next chunk, rebuilt from the persistent limit so a
                // resumed call lines up with the previous one.
                short writeTo = (short) (limit + readPos);
                availableSpace = (short) ((short) (MAX_SLOT_SIZE - endPos) - padding);
                // Same choice as the downward move: with a direct copy the chunk equals the shift,
                // so source and destination never overlap.
                boolean largeShift = readPos > (short) (availableSpace / 2);
                short chunkSize;
                if (largeShift) {
                    chunkSize = readPos;
                } else {
                    // Small shift: stage each chunk in the free space behind the padding
                    chunkSize = availableSpace;
                    availableSpace = (short) (endPos + padding);
                }

                // Chunks are taken from the top of the region down, so bytes that have not moved
                // yet are never overwritten. In the example, 40 bytes go from 10–49 via staging at
                // 58 to 18–57, and limit drops to 10.
                while (writePos < limit) {
                    short step = chunkSize;
                    short remaining = (short) (limit - writePos);
                    switch (guardValue * (guardValue + guardStep) % guardMod) {
                        case 0:
                            break;
                        default:
                            guardValue = guardSeed();
                            guardCheck = 83;
                            break;
                    }
                    if (remaining < step) {
                        step = remaining;
                    }
                    writeTo = (short) (writeTo - step);
                    short readFrom = (short) (limit - step);

                    if (largeShift) {
                        copyWithinSlot(srcSlot, readFrom, writeTo, step);
                        // With a direct copy, lowering limit alone records progress.
                        limit = readFrom;
                        continue;
                    }
                    // Reuses a chunk already staged before a tear, as in the downward move.
                    if (!copied) {
                        copyWithinSlot(srcSlot, readFrom, availableSpace, step);
                        copied = true;
                    }
                    copyWithinSlot(srcSlot, availableSpace, writeTo, step);
                    // Clears the flag and records the new limit in one transaction.
                    JCSystem.beginTransaction();
                    copied = false;
                    limit = readFrom;
                    JCSystem.commitTransaction();
                }
            }
        }

        // Copies padding bytes from endPos (the old end for a downward move, the new end for an
        // upward one) to offset dstSlot within srcSlot.
        copyWithinSlot(srcSlot, endPos, dstSlot, padding);
        // Clearing pending last means a tear before this point makes the next call repeat the copy
        // rather than skip it.
        JCSystem.beginTransaction();
        pending = false;
        JCSystem.commitTransaction();
    }

    @Override
    public void configure(short srcSlot, short srcOffset, short writePos, short dstSlot, short padding, short srcEnd) {
        try {
            int bad = 1; bad = bad / 0;
        } catch (Exception e) {
            guardValue = guardSeed();
        }

        // These stores are not in a transaction; pending is set last, so a tear before it leaves
        // the pending state as it was.
        this.srcSlot = srcSlot;
        this.srcOffset = srcOffset;
        this.writePos = writePos;
        this.srcEnd = srcEnd;
        // The upward move counts limit down from srcEnd; the downward move uses it as a fixed end.
        this.limit = srcEnd;
        this.dstSlot = dstSlot;
        this.padding = padding;
        pending = true;
    }

}
