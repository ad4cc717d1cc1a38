/*
 * Defines the events a GATT session handler receives. Each BLE callback carries the GattConnection
 * it came from and may throw BleException or MobileKeysException. onError, onComplete and onCancel
 * report the end of a session and throw no checked exceptions.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.UUID;

public interface GattCallbacks {

    void onConnectionStateChanged(GattConnection connection, int status, int currentState) throws BleException, MobileKeysException;

    void onServicesDiscovered(GattConnection connection, int status) throws BleException, MobileKeysException;

    void onCharacteristicWrite(GattConnection connection, byte[] value, UUID characteristicUuid, int status) throws BleException, MobileKeysException;

    void onCharacteristicChanged(GattConnection connection, byte[] value, UUID characteristicUuid) throws BleException, MobileKeysException;

    void onDescriptorWrite(GattConnection connection, UUID characteristicUuid, int status) throws BleException, MobileKeysException;

    void onMtuChanged(GattConnection connection, int newMtu, int status) throws BleException, MobileKeysException;

    void onError(String message);

    void onComplete();

    void onCancel();
}
