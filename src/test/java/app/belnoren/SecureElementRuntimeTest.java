package app.belnoren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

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
        registry.installAppletWithParams(aid("A00000000101"), (buffer, offset, length) -> applets[0] = new RecordingApplet(buffer, offset),
                HexUtils.toBytes("0020"), (short) 0, (byte) 2);
        registry.installAppletWithParams(aid("A00000000102"), (buffer, offset, length) -> applets[1] = new RecordingApplet(buffer, offset),
                HexUtils.toBytes("0001"), (short) 0, (byte) 2);

        assertEquals(0x20, applets[0].installParameter);
        assertSame(applets[0], registry.getApplet(registry.findApplet(HexUtils.toBytes("A00000000101"), (short) 0, (byte) 6)));

        assertEquals("9000", HexUtils.toHex(registry.getAppletSession(aid("A00000000101")).getPayload()));
        byte[] deselectData = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
        deselectData[0] = 7;
        assertEquals("9000", HexUtils.toHex(registry.getAppletSession(aid("A00000000102")).getPayload()));
        assertEquals(List.of("select", "process 00A4040006A00000000101", "deselect"), applets[0].events);
        assertEquals(0, deselectData[0]);

        assertEquals("6A80", HexUtils.toHex(registry.closeSession(new ApduCommand2(HexUtils.toBytes("80100000"))).getPayload()));
        assertTrue(applets[1].events.get(applets[1].events.size() - 1).startsWith("process 80100000"));
        assertEquals("6A82", HexUtils.toHex(registry.getAppletSession(aid("A00000000103")).getPayload()));

        byte[] resetData = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
        resetData[0] = 7;
        registry.reset();
        assertEquals(0, resetData[0]);
        assertEquals("6985", HexUtils.toHex(registry.closeSession(new ApduCommand2(HexUtils.toBytes("80100000"))).getPayload()));
    }

    @Test
    public void slotStoreKeepsDataAndItsAesPathRoundTrips() {
        EntryPoint.initialize();
        BaseApplet store = new BaseApplet((short) 4);
        byte[] plain = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        store.storeBytes(plain, (short) 0, (short) 1, (short) 0, (short) plain.length);
        short slots = store.getLength();
        store.setFlags((short) 0, store.getLength());
        assertEquals(slots + 1, store.getLength());
        byte[] read = new byte[plain.length];
        store.writeBytes((short) 1, (short) 0, read, (short) 0, (short) read.length);
        assertArrayEquals(plain, read);

        store.setKey(HexUtils.toBytes("2B7E151628AED2A6ABF7158809CF4F3C"), (short) 0);
        byte[] sealed = new byte[plain.length];
        store.exchangeData((short) 1, (short) 0, sealed, (short) 0, (short) sealed.length);
        assertFalse(Arrays.equals(plain, sealed));
        store.storeBytes(sealed, (short) 0, (short) 0, (short) 0, (short) sealed.length);
        store.sendCommand((short) 0, (short) 0, (short) sealed.length);
        store.writeBytes((short) 0, (short) 0, read, (short) 0, (short) read.length);
        assertArrayEquals(plain, read);
    }

    @Test
    public void eaxRoundTripsAndRefusesATamperedTag() {
        byte[] key = EaxCrypto.randomBytes(16);
        byte[] nonce = EaxCrypto.randomBytes(16);
        byte[] sealed = EaxCrypto.encrypt(HexUtils.toBytes("0102030405"), key, nonce);
        assertEquals(5 + 16, sealed.length);
        assertArrayEquals(HexUtils.toBytes("0102030405"), EaxCrypto.decrypt(sealed, key, nonce));
        sealed[sealed.length - 1] ^= 1;
        assertThrows(ApiException.class, () -> EaxCrypto.decrypt(sealed, key, nonce));
    }

    @Test
    public void openingTheSecureElementStopsAtTheHiddenEntryPointName() {
        SecureElementConnection connection = SecureElementConnectionFactory.create();
        Throwable thrown = assertThrows(Throwable.class, connection::open);
        assertTrue(thrown instanceof NoSuchMethodException);
        assertTrue(thrown.getMessage().startsWith(EntryPoint.class.getName()));
        assertFalse(connection.isConnectionOpen());
    }
}
