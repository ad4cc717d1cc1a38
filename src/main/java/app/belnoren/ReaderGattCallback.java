/*
 * Wraps the platform BluetoothGatt for one reader, acting both as the GattConnection the protocol
 * code calls and as the BluetoothGattCallback the platform calls back. connect opens a fresh link
 * to the reader's address and stores the listener. Later platform events for connection state,
 * service discovery, writes, MTU and notifications are forwarded to that listener with this
 * wrapper as the source. The gatt field is the shared state: requests go through it while it is
 * set and return false or null once close has cleared it. Reads, RSSI results and reliable-write
 * completions are only logged.
 */
package app.belnoren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderGattCallback extends BluetoothGattCallback implements GattConnection {

    private final static Logger log = LoggerFactory.getLogger(ReaderGattCallback.class);

    private final Context context;

    private final Reader reader;

    /**
     * Set by connect and cleared only by a successful close; the checked request methods below
     * report false or null while it is null.
     */
    private BluetoothGatt gatt;

    private GattEventListener listener;

    public ReaderGattCallback(Context context, Reader reader) {
        this.reader = reader;
        this.context = context;
    }

    @Override
    public boolean connect(GattEventListener listener) {
        // Closing first releases any link from an earlier connect, so the wrapper holds at most
        // one BluetoothGatt.
        close();
        this.listener = listener;
        // With autoConnect false the platform attempts a direct connection now, instead of waiting
        // in the background for the device to appear.
        boolean autoConnectParameter = false;
        BluetoothDevice device = getBluetoothDevice(context, reader.address());
        // From Android M the LE transport is requested explicitly, so a dual-mode device is not
        // reached over classic Bluetooth; older versions get the hidden cache refresh after
        // connecting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.gatt = device.connectGatt(this.context, autoConnectParameter, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            this.gatt = device.connectGatt(this.context, autoConnectParameter, this);
            refreshDeviceCache(this.gatt);
        }
        // Returns true whatever connectGatt produced; success or failure is reported later through
        // onConnectionStateChanged.
        return true;
    }

    @Override
    public boolean close() {
        if (this.gatt != null) {
            try {
                this.gatt.close();
                // The field is cleared only if close did not throw; on a RuntimeException the old
                // object stays and false is returned.
                this.gatt = null;
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public BluetoothGattService getService(UUID uuid) {
        return this.gatt.getService(uuid);
    }

    @Override
    public boolean disconnect() {
        if (this.gatt != null) {
            try {
                this.gatt.disconnect();
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private BluetoothDevice getBluetoothDevice(Context context, String address) {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        return btAdapter.getRemoteDevice(address);
    }

    @Override
    public boolean discoverServices() {
        if (this.gatt != null) {
            return this.gatt.discoverServices();
        }
        return false;
    }

    @Override
    public boolean readRemoteRssi() {
        if (this.gatt != null) {
            return this.gatt.readRemoteRssi();
        }
        return false;
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.gatt != null) {
            // The boolean from the platform call is not passed on, so the result is true whenever
            // a link object exists.
            this.gatt.setCharacteristicNotification(characteristic, enabled);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (this.gatt != null) {
            return this.gatt.writeDescriptor(descriptor);
        }

        return false;
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.gatt != null) {
            return this.gatt.writeCharacteristic(characteristic);
        }
        return false;
    }

    @Override
    public String getName() {
        // Reports the reader's name only while a link object is held, and null before connect or
        // after close.
        if (this.gatt != null) {
            return reader.getName();
        }

        return null;
    }

    @Override
    public boolean setHighPriority(boolean highPriority) {
        // Only a true argument on Lollipop or later does anything; false never lowers the priority
        // and just returns false.
        if (highPriority && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            // Asks for a 512-byte MTU; the value actually granted arrives asynchronously in
            // onMtuChanged and is forwarded to the listener.
            this.gatt.requestMtu(512);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Passes this wrapper rather than the platform gatt argument, so listeners stay on the
        // GattConnection abstraction.
        listener.onConnectionStateChanged(this, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        listener.onServicesDiscovered(this, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicWritten(this, characteristic, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        listener.onMtuChanged(this, mtu, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicChanged(this, characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorWritten(this, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The measured rssi and status are not forwarded; only the device address is logged.
        log.warn("onReadRemoteRssi, reader: {}", gatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log.warn("onCharacteristicRead, value: " + HexUtils.toHex(characteristic.getValue()));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log.warn("onReliableWriteCompleted");
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log.warn("onDescriptorRead");
    }

    // Clears the cached GATT services through the hidden refresh() method on older platforms
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // connect calls this only below Android M, and this check narrows it further to versions
        // below Lollipop; otherwise it returns false without touching the gatt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    // Returns the refresh method's own result; any reflection failure is logged
                    // and falls through to false.
                    return (Boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                log.warn("An exception occured while refreshing device");
            }
        }
        return false;
    }
}
