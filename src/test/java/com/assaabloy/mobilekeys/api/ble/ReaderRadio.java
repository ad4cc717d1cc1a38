/*
 * Drives the phone's BLE stack from the reader's side through Robolectric shadows. advertise hands
 * a scan result to the SDK's running scan. accept answers the GATT connection the SDK opened with
 * the door's service. sendSelect pushes the door's SELECT fragments as notifications. The calls
 * must come in that order, because accept and sendSelect use the first GATT opened to the device,
 * and that GATT exists only after an advertisement has made the SDK connect.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import reader.DoorReaderStandIn;

/**
 * Android's radio between the phone and the door reader stand-in, on Robolectric's shadows.
 */
public final class ReaderRadio {
    /**
     * The standard Bluetooth client characteristic configuration descriptor, which the phone
     * writes to switch on notifications.
     */
    public static final UUID SUBSCRIPTION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The callback type sent with every scan result, the same value as
     * ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
     */
    private static final int ALL_MATCHES = 1;

    private ReaderRadio() {
    }

    /**
     * The reader's advertisement as the phone's running scan receives it.
     */
    public static BluetoothDevice advertise(BluetoothAdapter adapter, DoorReaderStandIn door, String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Delivers to the first registered scan callback; iterator().next() throws if no scan is
        // running. The timestamp is 0.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(door.advertisement()), rssi, 0));
        return device;
    }

    /**
     * The reader takes the phone's connection and offers its service; returns its characteristic.
     */
    public static BluetoothGattCharacteristic accept(BluetoothDevice device, DoorReaderStandIn door) {
        // get(0) throws if the phone has not yet opened a GATT to this device.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        // Write-without-response carries the phone's fragments; notify carries the reader's.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(door.characteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(SUBSCRIPTION, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(door.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(characteristic);
        // The connection is reported last, once the service is discoverable, so the phone's
        // discovery finds it.
        gatt.notifyConnection(device.getAddress());
        return characteristic;
    }

    /**
     * The reader notifies its SELECT, fragment by fragment.
     */
    public static void sendSelect(BluetoothDevice device, BluetoothGattCharacteristic characteristic, DoorReaderStandIn door) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The single characteristic object is reused. Each fragment becomes its value and is
        // delivered through the phone's GATT callback, in order, before the next fragment
        // overwrites it.
        for (byte[] fragment : door.select()) {
            characteristic.setValue(fragment);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }
}
