/*
 * Drives one BLE exchange with a lock reader over GATT. On connect it starts service discovery. It
 * then picks the first configured service the device offers and finds its characteristic,
 * optionally negotiates the MTU, and subscribes to notifications. Incoming notifications are
 * parsed into protocol fragments and reassembled into a message. Each complete message is passed
 * to the transport, and the reply is split into fragments that are written one per write callback.
 * A fragment with an extension header ends the transaction. TimingMonitor timers are started while
 * a reply or further fragments are awaited and cancelled or closed when data or the end arrives.
 */
package app.belnoren;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattSessionHandler implements GattCallbacks {
    private static final Logger logger = LoggerFactory.getLogger(GattSessionHandler.class);
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE so that the reader sends notifications on
     * the characteristic.
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int LOG_FIELD_WIDTH = 40;

    private final ReaderTransport transport;
    /**
     * Queue of fragments still to be written for the current reply; onCharacteristicWrite drains
     * it one fragment per write callback.
     */
    private final FragmentCursor outgoingChunks;
    private final FragmentAssembler incomingReassembler;
    private final ApduFragmenter fragmenter;
    private final boolean negotiateMtu;
    private final Map<Integer, UuidPair> serviceUuidPairs;

    private BluetoothGattCharacteristic writeCharacteristic;
    private GattConnection gattConnection;
    private TimingMonitor transactionHandler;
    /**
     * Key into serviceUuidPairs of the service found on the device. getCharacteristicUuid and
     * getServiceUuid work only after onServicesDiscovered has set it.
     */
    private Integer matchedIndex = -1;

    public GattSessionHandler(FragmentCursor outgoingChunks,
            FragmentAssembler incomingReassembler,
            TimingMonitor transactionHandler,
            ScanConfiguration scanConfig,
            ReaderTransport transport) {

        this.transport = transport;

        this.outgoingChunks = outgoingChunks;
        this.incomingReassembler = incomingReassembler;
        this.transactionHandler = transactionHandler;

        this.serviceUuidPairs = scanConfig.lockServiceCodeUuids();
        // negotiateMtu is later passed to setHighPriority, which decides whether the session
        // starts at once or waits for onMtuChanged.
        this.negotiateMtu = scanConfig.getReaderConnectionParams().shouldNegotiateMtu();

        this.fragmenter = new ApduFragmenter();

    }

    @Override
    public void onConnectionStateChanged(GattConnection connection, int status, int currentState) throws MobileKeysException {


        gattConnection = connection;
        if (currentState == BluetoothProfile.STATE_CONNECTED) {
            logger.debug("Connected to device: " + gattConnection.getName());
            transport.connect();
            // A false return means discovery did not start, so the session is aborted with a
            // BleException instead of waiting for onServicesDiscovered.
            if (!gattConnection.discoverServices()) {
                throw new BleException("Start discover services failed", true);
            }
        } else if (currentState == BluetoothProfile.STATE_DISCONNECTED) {
            logger.debug("BLE connection state changed to DISCONNECTED, status: {}, status{}", status, GattStatusNames.getStatusName(status));
            transport.disconnect();
        } else {
            logger.warn("Unknown GATT connection state: " + currentState);
        }
    }

    @Override
    public void onServicesDiscovered(GattConnection connection, int status) throws MobileKeysException {
        checkGattStatus(status, "services discovered");

        gattConnection = connection;
        logger.debug("Services discovered for device " + gattConnection.getName());
        BluetoothGattService service = null;

        // Takes the first entry, in the map's iteration order, whose service the device exposes.
        // If none match, service stays null and the exception below is thrown.
        for (Map.Entry<Integer, UuidPair> entry : serviceUuidPairs.entrySet()) {
            service = gattConnection.getService(entry.getValue().getServiceUuid());
            if (service != null) {
                matchedIndex = entry.getKey();
                break;
            }
        }

        if (service == null) {
            throw new BleException("Could not find expected service", true);
        }
        writeCharacteristic = service.getCharacteristic(getCharacteristicUuid());
        if (writeCharacteristic == null) {
            throw new BleException("Could not find characteristic", true);
        }
        // When setHighPriority returns false, the session starts here. Otherwise startSession is
        // not called here, and onMtuChanged calls it.
        if (!gattConnection.setHighPriority(negotiateMtu)) {
            startSession(connection);
        }

        transport.servicesDiscovered();
    }

    @Override
    public void onCharacteristicWrite(GattConnection connection, byte[] value, UUID characteristicUuid, int status) throws MobileKeysException {
        checkGattStatus(status, "characteristic write");

        gattConnection = connection;
        logger.debug("on characteristic write, status: " + status + ", value: " + HexUtils.toHex(value));
        if (getCharacteristicUuid().equals(characteristicUuid)) {
            // Writes are sent one at a time, each from the previous write's callback. Once the
            // queue is empty, the handler waits for the reader and starts the APDU timer.
            if (outgoingChunks.isExhausted()) {
                logger.debug("All chunks sent to lock, waiting for a response");
                transport.awaitResponse();
                transactionHandler.startApduTimer(this);
            } else {
                writeFragment(outgoingChunks.next());
            }
        } else {
            logger.warn("Unexpected write to characteristic: " + characteristicUuid);
        }
    }

    @Override
    public void onCharacteristicChanged(GattConnection connection, byte[] characteristicValue, UUID characteristicUuid) throws MobileKeysException {

        gattConnection = connection;
        if (getCharacteristicUuid().equals(characteristicUuid)) {
            logger.debug("Characteristic notify, value: " + padToWidth(HexUtils.toHex(characteristicValue)));
            ProtocolV1Fragment incoming = fragmenter.parse(characteristicValue);
            // An extension-header fragment ends the transaction: timers are closed and its body
            // becomes the ReaderResult given to the transport.
            if (incoming.isExtensionHeader()) {
                logger.debug("End of transaction received, body: {}", HexUtils.toHex(incoming.getBody()));
                transactionHandler.close();  // We have received the complete transaction
                transport.endTransaction(new ReaderResult(incoming.getBody()));

            } else {
                // Any data fragment cancels pending timers first, so a fragment that arrives in
                // time stops the running timeout. A new fragment timer starts below while the
                // message is incomplete.
                transactionHandler.cancelAll();
                incomingReassembler.addFragment(incoming);

                if (incomingReassembler.isComplete()) {
                    // A complete message is answered at once. The transport's response is queued
                    // as fragments and only the first is written here; the rest follow from
                    // onCharacteristicWrite.
                    final byte[] response = transport.transmit(incomingReassembler.takeMessage());
                    outgoingChunks.load(response, fragmenter);
                    writeFragment(outgoingChunks.next());
                } else {
                    // The count of fragments received so far is passed to the fragment timer along
                    // with this handler.
                    transactionHandler.startFragmentTimer(this, incomingReassembler.getReceivedCount());
                    logger.debug("APDU not complete, waiting for more fragments");
                }
            }
        } else {
            logger.warn("Unexpected characteristic changed " + characteristicUuid + ", value: " + HexUtils.toHex(characteristicValue) + ", ignoring!");
        }
    }

    @Override
    public void onDescriptorWrite(GattConnection connection, UUID characteristicUUID, int status) throws MobileKeysException {
        checkGattStatus(status, "descriptor write");

        gattConnection = connection;
        logger.debug("Subscribed to characteristic {} ", characteristicUUID);
        // Only the completed subscription to the session characteristic moves the transport on to
        // waiting for the reader's first data.
        if (getCharacteristicUuid().equals(characteristicUUID)) {
            transport.awaitResponse();
        }
    }

    @Override
    public void onMtuChanged(GattConnection connection, int newMtu, int status) throws MobileKeysException {
        logger.debug("onMtuChanged mtu: {} , status: {}", newMtu, status);

        // A failed MTU exchange keeps the fragmenter's current MTU, but the session is still
        // started.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            fragmenter.setMtu(newMtu);
        }
        startSession(connection);
    }

    @Override
    public void onError(String message) {
        transport.reportError(message);
    }

    @Override
    public void onComplete() {
        // Completion and cancellation are handled the same way: both only close the timing
        // monitor.
        transactionHandler.close();
    }

    @Override
    public void onCancel() {
        transactionHandler.close();
    }

    public void writeFragment(ProtocolV1Fragment fragment) {
        // Needs writeCharacteristic and gattConnection to be set first, that is after
        // onServicesDiscovered. A false return from writeCharacteristic aborts the session.
        writeCharacteristic.setValue(fragment.toBytes());
        if (!gattConnection.writeCharacteristic(writeCharacteristic)) {
            throw new BleException("Failed to write to characteristic, fragment: " + fragment, true);
        }
        logger.debug("Characteristic write, " + " value: " + padToWidth(HexUtils.toHex(fragment.toBytes())));
    }

    private void startSession(GattConnection connection) throws MobileKeysException {
        // Fragments are written without response, and the next fragment is sent from
        // onCharacteristicWrite.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // First we need to subscribe to notifications from the lock
        transport.subscribe();
        enableNotifications(getCharacteristicUuid(), connection);
    }

    private void enableNotifications(UUID notifyCharacteristicUuid, GattConnection connection) {
        BluetoothGattService interfaceService = connection.getService(getServiceUuid());
        BluetoothGattCharacteristic notifyCharacteristic = interfaceService.getCharacteristic(notifyCharacteristicUuid);
        if (notifyCharacteristic == null) {
            throw new BleException("Could not find notify characteristic " + notifyCharacteristicUuid);
        }
        logger.debug("Enabling characteristic notifications for " + notifyCharacteristicUuid);

        connection.setCharacteristicNotification(notifyCharacteristic, true);
        // Enabling notifications takes two steps: the local setCharacteristicNotification, then
        // writing ENABLE_NOTIFICATION_VALUE to the CCC descriptor. Success of the write is only
        // logged, and the flow continues in onDescriptorWrite.
        BluetoothGattDescriptor notifyCharacteristicDescriptor = notifyCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        logger.debug("Writing descriptor for characteristic: " + notifyCharacteristicDescriptor.getCharacteristic().getUuid());
        notifyCharacteristicDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeDescriptorSuccess = connection.writeDescriptor(notifyCharacteristicDescriptor);
        logger.debug("Write success ? " + writeDescriptorSuccess);
    }

    private UUID getCharacteristicUuid() {
        // The same characteristic UUID is used for writing fragments and for receiving
        // notifications.
        return serviceUuidPairs.get(matchedIndex).getCharacteristicUuid();
    }

    private UUID getServiceUuid() {
        return serviceUuidPairs.get(matchedIndex).getServiceUuid();
    }

    private void checkGattStatus(int status, String op) {
        // Any non-success status throws a BleException built with false, unlike the other failures
        // here, which pass true.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logger.debug("BLE connection state changed to DISCONNECTED, status: {} {}", status, GattStatusNames.getStatusDescription(status));
            String message = "Callback for " + op + " reported with transport failure status: " + status +
                    ", " + GattStatusNames.getStatusDescription(status) + ", closing session!";
            throw new BleException(message, false);
        }
    }

    public static String padToWidth(String s) {

        StringBuilder sb = new StringBuilder(s);
        // Pads in steps of two spaces, so an odd shortfall overshoots by one. A 35-character
        // string becomes 41 characters, an empty string becomes 40 spaces, and a string already 40
        // or longer is returned unchanged.
        while (sb.length() < LOG_FIELD_WIDTH) {
            sb.append("  ");
        }
        return sb.toString();
    }
}
