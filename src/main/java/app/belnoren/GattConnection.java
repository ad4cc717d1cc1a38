/*
 * Abstracts one GATT link to a reader. Requests such as connect, service discovery and descriptor
 * or characteristic writes return a boolean that only says whether the request was accepted, and
 * their outcomes arrive later through GattEventListener. ReaderGattCallback implements it and
 * returns false or null from most requests while it holds no link.
 */
package app.belnoren;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public interface GattConnection {

    /**
     * Each callback receives the GattConnection that raised it rather than the platform
     * BluetoothGatt, so handlers can reply on the same wrapper.
     */
    interface GattEventListener {
        void onConnectionStateChanged(GattConnection gatt, int status, int newState);

        void onServicesDiscovered(GattConnection gatt, int status);

        void onCharacteristicWritten(GattConnection gatt, BluetoothGattCharacteristic characteristic, int status);

        void onMtuChanged(GattConnection gatt, int mtu, int status);

        void onCharacteristicChanged(GattConnection gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorWritten(GattConnection gatt, BluetoothGattDescriptor descriptor, int status);
    }

    boolean connect(GattEventListener eventListener);

    boolean discoverServices();

    boolean disconnect();

    boolean readRemoteRssi();

    boolean close();

    BluetoothGattService getService(UUID bluetoothUuid);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean startNotification);

    boolean writeDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor);

    boolean writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    String getName();

    boolean setHighPriority(boolean highPriority);
}
