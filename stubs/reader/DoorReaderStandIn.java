/*
 * Stand-in for a BLE door reader, a device. It gives the bytes a reader puts on the air: its
 * advertisement (service UUID and vendor data with its opening types and RSSI thresholds), its
 * SELECT of the Seos applet in fragments, and the result frame that ends an opening. The host
 * (a test, or the example under Robolectric) carries them over Robolectric's Bluetooth shadows.
 */
package reader;

import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DoorReaderStandIn {
    private static final int FRAGMENT_BODY = 19;
    private static final int INITIAL = 0x80;
    private static final int INTERMEDIATE = 0x00;
    private static final int FINAL = 0x40;
    private static final int STAND_ALONE = 0xC0;
    /** An extension fragment (type bits 111) with counter 1: the header that ends a transaction. */
    private static final int EXTENSION_HEADER = 0xE1;
    private static final int RESULT_SUCCESS = 0x01;
    private static final int RESULT_REJECTED = 0x02;

    private final int lockServiceCode;
    private final byte[] thresholds;
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

    /**
     * thresholds: the RSSI (dBm) from which tap, seamless and twist-and-go open.
     */
    public DoorReaderStandIn(int lockServiceCode, int proximity, int seamless, int motion) {
        this.lockServiceCode = lockServiceCode;
        this.thresholds = new byte[]{(byte) proximity, (byte) seamless, (byte) motion};
    }

    public UUID serviceUuid() {
        return uuid(0x9800);
    }

    public UUID characteristicUuid() {
        return uuid(0xAA00);
    }

    private UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00177A%06X", shortId, lockServiceCode));
    }

    /**
     * The 128-bit service UUID (little-endian), then the vendor data: id 302, version 1, all
     * opening types without NFC preference, and the thresholds.
     */
    public byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid().getLeastSignificantBits()).putLong(serviceUuid().getMostSignificantBits());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(17);
        out.write(0x07);
        out.writeBytes(uuid.array());
        out.write(8);
        out.write(0xFF);
        out.writeBytes(new byte[]{0x2E, 0x01, 0x10, (byte) 0x8F});
        out.writeBytes(thresholds);
        return out.toByteArray();
    }

    /**
     * The SELECT of the Seos applet as the reader notifies it.
     */
    public List<byte[]> select() {
        return fragments(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes());
    }

    /**
     * One fragment of the phone's answer; the result frame once the answer is whole: success for
     * an answer ending 90 00, rejected otherwise.
     */
    public byte[] received(byte[] fragment) {
        answer.write(fragment, 1, fragment.length - 1);
        int type = fragment[0] & 0xE0;
        if (type != STAND_ALONE && type != FINAL) {
            return null;
        }
        byte[] whole = answer.toByteArray();
        answer.reset();
        boolean success = whole.length >= 2 && whole[whole.length - 2] == (byte) 0x90 && whole[whole.length - 1] == 0;
        return new byte[]{(byte) EXTENSION_HEADER, (byte) (success ? RESULT_SUCCESS : RESULT_REJECTED)};
    }

    private static List<byte[]> fragments(byte[] message) {
        List<byte[]> fragments = new ArrayList<>();
        int count = (message.length + FRAGMENT_BODY - 1) / FRAGMENT_BODY;
        for (int i = 0; i < count; i++) {
            int header = count == 1 ? STAND_ALONE : i == 0 ? INITIAL | (count - 1) : i == count - 1 ? FINAL : INTERMEDIATE | (count - 1 - i);
            byte[] body = Arrays.copyOfRange(message, i * FRAGMENT_BODY, Math.min(message.length, (i + 1) * FRAGMENT_BODY));
            ByteArrayOutputStream fragment = new ByteArrayOutputStream();
            fragment.write(header);
            fragment.writeBytes(body);
            fragments.add(fragment.toByteArray());
        }
        return fragments;
    }
}
