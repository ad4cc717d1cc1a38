package app.belnoren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.CardException;
import javacard.framework.CardRuntimeException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.SystemException;
import javacard.framework.Util;

/**
 * Applet registry and command routing core.
 *
 * <p>
 * Maintains a map of registered AIDs to entries holding an {@link Applet}
 * and/or an {@link AppletInstaller}. Routes incoming commands to the
 * currently selected applet, manages SELECT transitions (deselect old, then
 * select new), and buffers response data in transient arrays.
 *
 * <h3>Registration flow</h3>
 * <ol>
 * <li>An {@link AppletInstaller} registers via
 * {@link #register(AID, AppletInstaller)}.</li>
 * <li>The actual applet is installed via
 * {@link #installApplet(AID, Applet)}.</li>
 * <li>Later, a SELECT targets the AID through
 * {@link #selectByCommand} or {@link #selectApplet(AID)}.</li>
 * </ol>
 */
public class AppletRouter {

    /** SELECT command header: CLA=00 INS=A4 P1=04 P2=00 */
    private static final byte[] SELECT_HEADER = { 0x00, (byte) 0xA4, 0x04, 0x00 };

    /** Registry: maps AID → entry (Applet, AppletInstaller, or both). */
    private Map<AID, AppletEntry> registry = new HashMap<AID, AppletEntry>();

    /** Currently selected applet AID. */
    private AID selectedAid;

    /** Previously selected applet AID. */
    private AID previousAid;

    /** Pending AID awaiting applet installation. */
    private AID pendingAid;

    /** Transient buffer for incoming APDU data. */
    private byte[] commandBuffer;

    /** Transient buffer for constructing responses. */
    private byte[] responseBuffer = JCSystem.makeTransientByteArray((short) 256, JCSystem.CLEAR_ON_RESET);
    /** Current length of response data in responseBuffer. */
    private short responseLength = 0;

    /** Transient buffer for post-processing status (2 bytes). */
    private byte[] statusBuffer = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);

    /** Applet being selected (non-null while its SELECT command is processed). */
    private Applet activeApplet;

    /** @return the currently selected AID */
    public AID getSelectedAid() {
        return selectedAid;
    }

    /**
     * Sets the selected AID directly, without deselecting or selecting any applet.
     * Prefer {@link #selectApplet(AID)} for full lifecycle transition.
     */
    public void setSelectedAid(AID aid) {
        selectedAid = aid;
    }

    /** @return the AID of the applet selected before the current one */
    public AID getPreviousAid() {
        return previousAid;
    }

    /** Not yet implemented; always throws {@link UnsupportedOperationException}. */
    public Shareable getShareable(AID aid, byte type) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** Not yet implemented; always throws {@link UnsupportedOperationException}. */
    public byte getFlags() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** Not yet implemented; always throws {@link UnsupportedOperationException}. */
    public boolean isRegistered(AID sourceAID) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns the applet instance for the given AID, or null.
     * 
     * @param aid applet AID to look up
     * @return the applet instance, or null if not found
     */
    public Applet getApplet(AID aid) {
        if (aid == null)
            return null;
        AppletEntry entry = findEntry(aid);
        return entry != null ? entry.getApplet() : null;
    }

    /**
     * Returns the installer for the given AID, or null.
     */
    public AppletInstaller getInstaller(AID aid) {
        if (aid == null)
            return null;
        AppletEntry entry = findEntry(aid);
        return entry != null ? entry.getInstaller() : null;
    }

    /**
     * Registers an AID → AppletInstaller mapping.
     * 
     * @param aid     applet AID
     * @param installer the AppletInstaller that handles this AID
     */
    public void register(AID aid, AppletInstaller installer) {
        // A second registration of an equal AID fails with reason 4 and leaves the first entry in
        // place.
        if (findEntry(aid) != null) {
            throw new SystemException((short) 4);
        }
        registry.put(aid, new AppletEntry(installer));
        // Only the latest registration is remembered for installApplet with a null AID.
        pendingAid = aid;
    }

    /**
     * Installs an applet instance for a previously registered AID.
     * If aid is null, installs for the most recently pending registration.
     * 
     * @param aid    applet AID (null to use pending)
     * @param applet the applet instance
     */
    public void installApplet(AID aid, Applet applet) {
        AppletEntry entry = null;
        if (aid == null && pendingAid != null) {
            entry = findEntry(pendingAid);
        } else if (aid != null) {
            entry = findEntry(aid);
        }
        // An unknown AID, or a null AID with nothing pending, fails with reason 4.
        if (entry == null) {
            throw new SystemException((short) 4);
        }
        AppletEntry.setState(entry, AppletEntry.STATE_ACTIVE);
        AppletEntry.setApplet(entry, applet);
        // Cleared even when an explicit AID was given.
        pendingAid = null;
    }

    /**
     * Full lifecycle SELECTION: deselect current → select new → process SELECT data.
     * Returns the applet's select response data (or null).
     * 
     * @param aid target AID
     * @return select response data, or null
     */
    public PayloadSource selectApplet(AID aid) {
        Applet newApplet = getApplet(aid);

        // Deselect current applet
        if (selectedAid != null) {
            try {
                // A missing applet for the current AID throws here and is swallowed like any
                // deselect failure, so selection always goes on.
                getApplet(selectedAid).deselect();
                JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);
            } catch (Exception de) {
                // deselect failure is ignored
            } finally {
                if (SessionGuard.getDepth() != 0)
                    SessionGuard.reset();
            }
        }

        // The old applet is already deselected at this point, but selectedAid still holds its AID.
        if (newApplet == null) {
            return null;
        }

        try {
            // A refusing applet leaves selectedAid and previousAid unchanged.
            if (!newApplet.select()) {
                return null;
            }

            // Activate the new applet for process()
            activeApplet = newApplet;
            // Must be set before processCommand, which routes by getSelectedAid rather than by
            // activeApplet.
            previousAid = selectedAid;
            selectedAid = aid;

            // Process SELECT command data
            CommandApdu selectCmd = new CommandApdu(encodeAid(aid));
            return processCommand(selectCmd);
        } catch (Exception e) {
            // Any failure returns null. The selection fields set above are not rolled back.
            return null;
        } finally {
            if (SessionGuard.getDepth() != 0)
                SessionGuard.reset();
            // Cleared even on failure, so isActive is false outside a SELECT.
            activeApplet = null;
        }
    }

    /**
     * Extracts AID from the command payload and performs full selection.
     * 
     * @param command APDU command with AID in payload
     * @return select response data, or null
     */
    public PayloadSource selectByCommand(ApduFields command) {
        byte[] payload = command.getPayload();
        // The whole payload is taken as the AID, with its length cast to a byte.
        AID targetAid = new AID(payload, (short) 0, (byte) payload.length);
        Applet newApplet = getApplet(targetAid);

        // Deselect current applet
        if (selectedAid != null) {
            try {
                getApplet(selectedAid).deselect();
                JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);
            } catch (Exception de) {
                // deselect failure is ignored
            } finally {
                if (SessionGuard.getDepth() != 0)
                    SessionGuard.reset();
            }
        }

        if (newApplet == null) {
            return null;
        }

        try {
            if (!newApplet.select()) {
                return null;
            }

            // Activate the new applet for process()
            activeApplet = newApplet;
            previousAid = selectedAid;
            selectedAid = targetAid;

            // Process SELECT command data
            return processCommand(command);
        } catch (Exception e) {
            return null;
        } finally {
            if (SessionGuard.getDepth() != 0)
                SessionGuard.reset();
            activeApplet = null;
        }
    }

    /** SELECT header + AID length + AID bytes + Le (0x00). */
    private byte[] encodeAid(AID aid) throws IOException {
        // For a 5-byte AID the result is 00 A4 04 00 05, the 5 AID bytes, then 00: 11 bytes in
        // all.
        byte[] aidBytes = new byte[64];
        byte len = aid.getBytes(aidBytes, (short) 0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(SELECT_HEADER);
        stream.write(len);
        stream.write(aidBytes, 0, len);
        stream.write(0x00); // Le
        return stream.toByteArray();
    }

    /**
     * Core relay method. Copies the command into a transient buffer,
     * wraps it in an APDU, calls applet.process(), and returns the
     * collected response data followed by the status word.
     * 
     * @param command APDU command fields to process
     * @return response data + SW, or SW 6985 alone if no applet is selected
     */
    public synchronized PayloadSource processCommand(ApduFields command) throws SystemException {
        Applet applet = getApplet(getSelectedAid());
        PayloadSource response = null;

        // Clear status buffer
        Util.arrayFillNonAtomic(statusBuffer, (short) 0, (short) 2, (byte) 0);

        // No selection, or no applet for the selected AID, gives the bare status 6985 and leaves
        // the response buffer untouched.
        if (applet == null) {
            return new ResponseBytes(new byte[] { (byte) 0x69, (byte) 0x85 });
        }

        try {
            int cmdLen = command.getLc();
            // Buffer holds the four header bytes, the Lc byte, then the data: a 3-byte payload
            // gives an 8-byte buffer with data starting at offset 5. A new transient array is made
            // for every command.
            commandBuffer = JCSystem.makeTransientByteArray((short) (5 + cmdLen), JCSystem.CLEAR_ON_RESET);
            commandBuffer[0] = command.getCla();
            commandBuffer[1] = command.getIns();
            commandBuffer[2] = command.getP1();
            commandBuffer[3] = command.getP2();
            // Lc keeps only the low 8 bits of the count. copyRemainingCommand reads this byte to
            // decide whether there is data.
            commandBuffer[4] = (byte) cmdLen;
            if (cmdLen > 0) {
                Util.arrayCopyNonAtomic(
                        command.getPayload(), (short) 0,
                        commandBuffer, (short) 5, (short) cmdLen);
            }
            APDU apdu = new APDU(commandBuffer);

            applet.process(apdu);

            // Response longer than the expected length: wrong length (6700)
            if (command.getLe() > 0 && command.getLe() < responseLength) {
                // An expected length of 0 or less skips this check. The exception is caught below,
                // so data already collected is still returned, followed by 6700.
                CardRuntimeException.throwIt((short) 0x6700);
            }

            // Data followed by the status word: 4 bytes of data give a 6-byte result ending in 90
            // 00.
            byte[] resultBuffer = JCSystem.makeTransientByteArray((short) (responseLength + 2),
                    JCSystem.CLEAR_ON_RESET);
            Util.arrayCopyNonAtomic(responseBuffer, (short) 0, resultBuffer, (short) 0, responseLength);
            Util.setShort(resultBuffer, responseLength, (short) 0x9000);

            response = new ResponseBytes(resultBuffer);
        } catch (Throwable e) {
            // Default status 6F00 unless the exception carries a reason
            Util.setShort(statusBuffer, (short) 0, (short) 0x6F00);
            // A reason carried by the exception replaces 6F00. Data appended before the failure
            // stays ahead of the status word.
            if (e instanceof CardException) {
                Util.setShort(statusBuffer, (short) 0, ((CardException) e).getReason());
            } else if (e instanceof CardRuntimeException) {
                Util.setShort(statusBuffer, (short) 0, ((CardRuntimeException) e).getReason());
            }

            byte[] resultBuffer = JCSystem.makeTransientByteArray((short) (responseLength + 2),
                    JCSystem.CLEAR_ON_RESET);
            Util.arrayCopyNonAtomic(responseBuffer, (short) 0, resultBuffer, (short) 0, responseLength);
            Util.setShort(resultBuffer, responseLength, Util.getShort(statusBuffer, (short) 0));
            response = new ResponseBytes(resultBuffer);
        }

        // Clear responseBuffer for next command (will be refilled by appendResponse)
        Util.arrayFillNonAtomic(responseBuffer, (short) 0, (short) 255, (byte) 0);
        // Runs after both paths, so the next command appends from offset 0.
        responseLength = 0;

        return response;
    }

    /**
     * Copies the command buffer from {@code dstOff} to its end into
     * {@code dst} at the same offset.
     *
     * @return the number of bytes copied, or 0 if the command has no data
     */
    public short copyRemainingCommand(byte[] dst, short dstOff) {
        // An Lc of 0 means no data. Nothing is copied and dst is left as it is.
        if (commandBuffer[4] == 0) {
            return 0;
        }

        // Source and destination use the same offset, so dstOff counts the 5 header bytes. With an
        // 8-byte buffer and dstOff 5, the 3 data bytes are copied and 3 is returned.
        Util.arrayCopyNonAtomic(
                commandBuffer, dstOff,
                dst, dstOff,
                (short) (commandBuffer.length - dstOff));
        return (short) (commandBuffer.length - dstOff);
    }

    /**
     * Appends response data to the transient response buffer.
     * Called during process(APDU) to write response payload.
     */
    public void appendResponse(byte[] src, short off, short len) {
        // arrayCopyNonAtomic returns the offset just past the copied bytes, so each call appends
        // after earlier data and advances responseLength by len.
        responseLength = Util.arrayCopyNonAtomic(src, off, responseBuffer, responseLength, len);
    }

    /**
     * Returns whether the specified applet is currently active.
     */
    public boolean isActive(Applet applet) {
        // True only while a SELECT is being processed; both select methods clear activeApplet in
        // their finally blocks.
        return applet == activeApplet;
    }

    /**
     * Resets all selection state and clears the transient arrays.
     */
    public void resetSession() {
        // Erase failures are ignored so the fields below are always reset. The registry is kept;
        // resetAll also clears it.
        try {
            JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);
        } catch (Exception e) {
        }
        try {
            JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_RESET);
        } catch (Exception e) {
        }
        Util.arrayFillNonAtomic(responseBuffer, (short) 0, (short) responseBuffer.length, (byte) 0);
        responseLength = 0;
        selectedAid = null;
        previousAid = null;
        pendingAid = null;
    }

    /**
     * Resets all state including the registry.
     */
    public void resetAll() {
        resetSession();
        registry.clear();
    }

    /**
     * Finds the AID key matching the given bytes.
     * 
     * @return the matching AID, or null
     */
    public AID findAid(byte[] aidBytes, short offset, byte length) {
        // register rejects equal AIDs, so at most one key matches the bytes.
        for (AID aid : registry.keySet()) {
            if (aid.equals(aidBytes, offset, length)) {
                return aid;
            }
        }
        return null;
    }

    /**
     * Finds the registry entry whose AID equals the given one.
     *
     * @return the matching entry, or null
     */
    public AppletEntry findEntry(AID aid) {
        // Compares every key with AID.equals instead of a hashed lookup, so cost grows with the
        // number of registrations.
        for (AID key : registry.keySet()) {
            if (key.equals(aid)) {
                return registry.get(key);
            }
        }
        return null;
    }

    /**
     * Registry entry tracking an applet's lifecycle state.
     * Can hold an Applet, an AppletInstaller, or both.
     */
    public static class AppletEntry {
        public static final byte STATE_IDLE = 0;
        public static final byte STATE_REGISTERED = 1;
        public static final byte STATE_SELECTED = 2;
        public static final byte STATE_ACTIVE = 3;

        private byte state;
        private Applet applet;
        private AppletInstaller installer;

        public AppletEntry(Applet applet, byte state) {
            this.applet = applet;
            this.state = state;
        }

        /**
         * Installer-only entries start as REGISTERED; installApplet later sets ACTIVE and the
         * applet.
         */
        public AppletEntry(AppletInstaller installer) {
            this.installer = installer;
            this.state = STATE_REGISTERED;
        }

        public byte getState() {
            return state;
        }

        public Applet getApplet() {
            return applet;
        }

        public AppletInstaller getInstaller() {
            return installer;
        }

        /**
         * The static setters return the value just assigned.
         */
        public static byte setState(AppletEntry e, byte s) {
            return e.state = s;
        }

        public static Applet setApplet(AppletEntry e, Applet a) {
            return e.applet = a;
        }
    }
}
