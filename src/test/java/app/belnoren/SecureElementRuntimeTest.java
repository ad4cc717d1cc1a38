/*
 * Tests the on-device secure element runtime: applet install, select, deselect and command routing
 * in the registry with transient memory clearing, the slot store and its AES path, EAX sealing,
 * closing of connections by SeosSecureElement and GuardedSession, a credential migration whose
 * save fails, and the connection factory's open path. Java Card applets and Proxy-built
 * connections, sessions and preferences drive the code under test without a physical card.
 */
package app.belnoren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

import org.junit.Test;

public class SecureElementRuntimeTest {

    /**
     * Records what the runtime does with it; INS 10 fails with 6A80.
     */
    static class RecordingApplet extends Applet {
        final List<String> events = new ArrayList<>();
        final short installParameter;

        /**
         * The install parameter is the short at offset + (byte at offset) + 4, and the applet
         * registers under the bytes after that length byte. The registry builds this buffer, and
         * the first test expects parameters 0020 to come back as 0x20.
         */
        RecordingApplet(byte[] buffer, short offset) {
            installParameter = javacard.framework.Util.getShort(buffer, (short) (offset + buffer[offset] + 4));
            register(buffer, (short) (offset + 1), buffer[offset]);
        }

        @Override
        public boolean select() {
            events.add("select");
            return true;
        }

        @Override
        public void deselect() {
            events.add("deselect");
        }

        @Override
        public void process(APDU apdu) {
            // The whole APDU buffer is logged in hex, so each entry starts with the command
            // header. INS 10 then ends in status 6A80.
            byte[] buffer = apdu.getBuffer();
            events.add("process " + HexUtils.toHex(buffer));
            if (buffer[1] == 0x10) {
                ISOException.throwIt((short) 0x6A80);
            }
        }
    }

    private static AID aid(String hex) {
        byte[] bytes = HexUtils.toBytes(hex);
        return new AID(bytes, (short) 0, (byte) bytes.length);
    }

    @Test
    public void registryInstallsSelectsAndRoutesCommands() {
        AppletRegistryImpl registry = new AppletRegistryImpl();
        RecordingApplet[] applets = new RecordingApplet[2];
        // Each factory stores the new applet in the array, so the test can reach the instance the
        // registry created.
        registry.installAppletWithParams(aid("A00000000101"), (buffer, offset, length) -> applets[0] = new RecordingApplet(buffer, offset),
                HexUtils.toBytes("0020"), (short) 0, (byte) 2);
        registry.installAppletWithParams(aid("A00000000102"), (buffer, offset, length) -> applets[1] = new RecordingApplet(buffer, offset),
                HexUtils.toBytes("0001"), (short) 0, (byte) 2);

        assertEquals(0x20, applets[0].installParameter);
        // findApplet looks the AID up from raw bytes at offset 0 with length 6, and getApplet must
        // return the very instance installed.
        assertSame(applets[0], registry.getApplet(registry.findApplet(HexUtils.toBytes("A00000000101"), (short) 0, (byte) 6)));

        // The selected applet's process also receives the SELECT command itself, as the event list
        // below shows.
        assertEquals("9000", HexUtils.toHex(registry.selectApplet(aid("A00000000101")).getPayload()));
        // Both transient arrays are made after selecting the first applet and marked with a 7, to
        // see which one deselect clears and which one reset clears.
        byte[] deselectData = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
        deselectData[0] = 7;
        byte[] resetData = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
        resetData[0] = 7;
        // Selecting the second applet deselects the first, which clears the CLEAR_ON_DESELECT
        // array but leaves the CLEAR_ON_RESET one at 7.
        assertEquals("9000", HexUtils.toHex(registry.selectApplet(aid("A00000000102")).getPayload()));
        assertEquals(List.of("select", "process 00A4040006A00000000101", "deselect"), applets[0].events);
        assertEquals(0, deselectData[0]);
        assertEquals(7, resetData[0]);
        assertEquals(0, new CommandApdu(HexUtils.toBytes("80100000")).getPayload().length);

        // Commands go to the currently selected applet, here the second. Its INS 10 throws
        // ISOException 6A80, which the registry returns as the response status.
        assertEquals("6A80", HexUtils.toHex(registry.processCommand(new CommandApdu(HexUtils.toBytes("80100000"))).getPayload()));
        assertTrue(applets[1].events.get(applets[1].events.size() - 1).startsWith("process 80100000"));
        // An AID with no installed applet answers 6A82 on select.
        assertEquals("6A82", HexUtils.toHex(registry.selectApplet(aid("A00000000103")).getPayload()));

        // Reset clears the CLEAR_ON_RESET array and leaves no applet selected, so the next command
        // answers 6985.
        registry.reset();
        assertEquals(0, resetData[0]);
        assertEquals("6985", HexUtils.toHex(registry.processCommand(new CommandApdu(HexUtils.toBytes("80100000"))).getPayload()));
    }

    @Test
    public void slotStoreKeepsDataAndItsAesPathRoundTrips() {
        EntryPoint.initialize();
        BaseApplet store = new BaseApplet((short) 4);
        byte[] plain = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        store.storeBytes(plain, (short) 0, (short) 1, (short) 0, (short) plain.length);
        short slots = store.getSlotCount();
        // Passing the current slot count as the second index adds a slot and raises the count by
        // one. The 32 bytes written before are then read back from slot 1.
        store.swapOrAddSlot((short) 0, store.getSlotCount());
        assertEquals(slots + 1, store.getSlotCount());
        byte[] read = new byte[plain.length];
        store.copyFromSlot((short) 1, (short) 0, read, (short) 0, (short) read.length);
        assertArrayEquals(plain, read);
        byte[] tail = new byte[BaseApplet.MAX_SLOT_SIZE];
        // Reading slot 1 from offset 30 yields the last two stored bytes, 1E 1F, at the start of
        // the buffer.
        store.readSlotInto((short) 1, (short) 30, tail);
        assertArrayEquals(HexUtils.toBytes("1E1F"), Arrays.copyOf(tail, 2));

        // Once a 16-byte AES key is set, exportEncrypted gives 32 bytes that differ from the plain
        // data. After they are written to slot 0, decryptInPlace restores the original bytes.
        store.setKey(HexUtils.toBytes("2B7E151628AED2A6ABF7158809CF4F3C"), (short) 0);
        byte[] sealed = new byte[plain.length];
        store.exportEncrypted((short) 1, (short) 0, sealed, (short) 0, (short) sealed.length);
        assertFalse(Arrays.equals(plain, sealed));
        store.storeBytes(sealed, (short) 0, (short) 0, (short) 0, (short) sealed.length);
        store.decryptInPlace((short) 0, (short) 0, (short) sealed.length);
        store.copyFromSlot((short) 0, (short) 0, read, (short) 0, (short) read.length);
        assertArrayEquals(plain, read);
    }

    @Test
    public void eaxRoundTripsAndRefusesATamperedTag() {
        // The key and nonce are random 16-byte values, and the sealed output is the 5 plain bytes
        // followed by a 16-byte tag.
        byte[] key = EaxCrypto.randomBytes(16);
        byte[] nonce = EaxCrypto.randomBytes(16);
        byte[] sealed = EaxCrypto.encrypt(HexUtils.toBytes("0102030405"), key, nonce);
        assertEquals(5 + 16, sealed.length);
        assertArrayEquals(HexUtils.toBytes("0102030405"), EaxCrypto.decrypt(sealed, key, nonce));
        // Flipping one bit in the tag's last byte makes decrypt throw ApiException instead of
        // returning data.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(ApiException.class, () -> EaxCrypto.decrypt(sealed, key, nonce));
    }

    /**
     * A connection to a card that answers 9000, or whose selection fails; open[0] tells whether
     * it is open.
     */
    private static SecureElementConnection connection(boolean[] open, boolean failSelect) {
        // The proxy answers by method name: open and close set open[0], requiresSelectAid is
        // false, select throws IOException when failSelect is set, and every other call returns
        // 9000.
        return (SecureElementConnection) Proxy.newProxyInstance(SecureElementConnection.class.getClassLoader(),
                new Class<?>[]{SecureElementConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "open":
                        case "close":
                            open[0] = method.getName().equals("open");
                            return null;
                        case "isConnectionOpen":
                            return open[0];
                        case "requiresSelectAid":
                            return false;
                        case "select":
                            if (failSelect) {
                                throw new IOException("no card");
                            }
                            return new ApduResult(HexUtils.toBytes("9000"));
                        default:
                            return new ApduResult(HexUtils.toBytes("9000"));
                    }
                });
    }

    @Test
    public void eachUseOfTheSecureElementClosesTheConnectionItOpened() throws Exception {
        boolean[] open = new boolean[1];
        SeosSecureElement secureElement = new SeosSecureElement(connection(open, false));
        // runScript opens the connection itself and must close it once the script has run.
        assertFalse(secureElement.runScript(ApduScript.fromHexStrings(List.of("00B0000000"))).isFailed());
        assertFalse(open[0]);

        SeosSecureElement unselectable = new SeosSecureElement(connection(open, true));
        // When select throws, both openReaderSession and openSession fail with
        // ReaderSessionException and must still close the connection they opened.
        assertThrows(ReaderSessionException.class, () -> unselectable.openReaderSession(unselectable.getAid(), false));
        assertFalse(open[0]);
        assertThrows(ReaderSessionException.class, () -> unselectable.openSession(MobileKeys.ADMIN_SESSION_PARAMS));
        assertFalse(open[0]);

        // The connection is marked open by hand, and the session proxy reports isOpen false and
        // returns null for everything else. Closing the GuardedSession must still close the
        // connection.
        open[0] = true;
        Session closedByItself = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[]{Session.class},
                (proxy, method, args) -> method.getName().equals("isOpen") ? false : null);
        new GuardedSession(connection(open, false), closedByItself).close();
        assertFalse(open[0]);
    }

    @Test
    public void aMigrationThatIsNotSavedKeepsTheOldKeys() {
        List<String> cleared = new ArrayList<>();
        // The old store records clearAll calls, so the test can see whether the old keys were
        // dropped.
        AbstractKeyStore oldStore = new AbstractKeyStore() {
            public EncryptedBlob encrypt(byte[] data, String alias) {
                return new EncryptedBlob(data, data, alias);
            }

            public byte[] decrypt(EncryptedBlob blob) {
                return new byte[1];
            }

            public void clearAll() {
                cleared.add("old keys");
            }

            public String prepareAlias(String alias) {
                return alias;
            }

            public boolean supportsHardwareKeys() {
                return false;
            }
        };
        // The editor returns itself from every call except commit, which returns false, so a write
        // chain goes through but saving fails.
        SharedPreferences.Editor failingEditor = (SharedPreferences.Editor) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[]{SharedPreferences.Editor.class}, (proxy, method, args) -> method.getName().equals("commit") ? false : proxy);
        SharedPreferences preferences = (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, method, args) -> method.getName().equals("edit") ? failingEditor : null);

        // With the save failing, migrateCredentials reports false and the old store is never
        // cleared.
        assertFalse(CredentialStore.migrateCredentials(oldStore, oldStore, preferences));
        assertTrue(cleared.isEmpty());
    }

    @Test
    public void openingTheSecureElementStopsAtTheHiddenEntryPointName() {
        // Opening fails with a NoSuchMethodException whose message begins with EntryPoint's class
        // name, and the connection stays closed.
        SecureElementConnection connection = SecureElementConnectionFactory.create();
        Throwable thrown = assertThrows(Throwable.class, connection::open);
        assertTrue(thrown instanceof NoSuchMethodException);
        assertTrue(thrown.getMessage().startsWith(EntryPoint.class.getName()));
        assertFalse(connection.isConnectionOpen());
    }
}
