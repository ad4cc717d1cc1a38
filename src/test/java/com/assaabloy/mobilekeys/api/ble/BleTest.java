/*
 * Exercises BLE scanning, reader tracking and opening end to end on Robolectric. Setup initializes
 * a fresh SDK with a tap trigger and the shortest scan intervals, records scan, visibility and
 * connection broadcasts as short strings in heard, starts scanning, and runs the scan service by
 * hand. Tests then feed advertisements and GATT traffic through ReaderRadio. They wait with await,
 * which idles the main looper and can move the device clock, until heard or the controller shows
 * the expected state. The last two tests check APDU fragmenting and opening-trigger state on their
 * own, with no scanning involved.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ReaderScanningParams;
import com.assaabloy.mobilekeys.api.SdkHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.belnoren.ApduFragmenter;
import app.belnoren.FragmentAssembler;
import app.belnoren.ProtocolV1Fragment;
import reader.DoorReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Event strings in arrival order. Listeners append to it, and tests read it, count it or clear
     * it.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private ReaderConnectionController controller;
    /**
     * Kept so that stopScanning can destroy the service this test created.
     */
    private ServiceController<BleScanService> service;

    @Before
    public void startScanning() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth and fine location permissions up front, so no permission check in
        // the scan path is refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter starts enabled; it is switched off only through the broadcast the
        // first test sends.
        shadowOf(adapter).setEnabled(true);

        ReaderScanningParams scanningParams = new ReaderScanningParams();
        // Both the cleanup interval and the scan timeout take the minimum cleanup interval, so an
        // unrefreshed reader ages out after only a short advance of the device clock.
        scanningParams.setScanCleanupInterval(ReaderScanningParams.MINIMUM_SCAN_CLEANUP_INTERVAL);
        scanningParams.setScanTimeout(ReaderScanningParams.MINIMUM_SCAN_CLEANUP_INTERVAL);
        MobileKeysApi api = SdkHost.freshApi();
        // The only opening trigger configured is a TapOpeningTrigger, which is what connects to
        // the near reader in the tap test.
        api.initialize(app, new ApiConfiguration.Builder().setApplicationId("host-app").setApplicationDescription("1.0").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[]{new TapOpeningTrigger(app)}, 1)
                        .setReaderScanningParams(scanningParams).build());
        // Each listener turns its callback into a short string, so tests can assert order and
        // counts on heard.
        new ScanStateCallback(app).registerReceiver(new ScanStateListener() {
            @Override
            public void onScanningStarted() {
                heard.add("scanning started");
            }

            @Override
            public void onScanningStopped() {
                heard.add("scanning stopped");
            }
        });
        new ReaderVisibilityCallback(app).registerReceiver(new ReaderVisibilityListener() {
            @Override
            public void onReaderAppeared(Reader reader) {
                // Appearances carry the reader state, which the first test checks for
                // WITHIN_SEAMLESS_RANGE.
                heard.add("appeared " + reader.readerState());
            }

            @Override
            public void onReaderUpdated(Reader reader) {
                heard.add("updated");
            }

            @Override
            public void onReaderDisappeared(Reader reader) {
                heard.add("disappeared");
            }
        });
        new ReaderConnectionCallback(app).registerReceiver(new ReaderConnectionListener() {
            // Openings are not recorded; tests see an opening through the GATT connection it
            // creates instead.
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                heard.add("closed " + openingResult.getOpeningStatus());
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                heard.add("failed " + openingStatus);
            }
        });

        controller = api.getReaderConnectionController();
        controller.startScanning();
        // Android runs the service the SDK started, and lists it as running.
        service = Robolectric.buildService(BleScanService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BleScanService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Setup returns only once the start broadcast has been heard, so no test races the
        // scanner's start.
        await(() -> heard.contains("scanning started"));
    }

    @After
    public void stopScanning() {
        // Also runs after the test that has already stopped scanning by switching Bluetooth off.
        controller.stopScanning();
        service.destroy();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // A zero step runs only what is due at the current device time and never moves the clock.
        await(condition, 0);
    }

    /**
     * Waits for the SDK's threads, letting the device's clock run by the given step each time.
     */
    private void await(BooleanSupplier condition, long clockStepMillis) throws InterruptedException {
        // 300 rounds with a 10 ms real sleep bound the wait to about three seconds of real time.
        // With a 500 ms step that also moves the device clock up to 150 seconds.
        for (int i = 0; i < 300; i++) {
            // The main looper runs first, so queued broadcasts and delayed restarts are delivered
            // before the condition is checked. The sleep afterwards lets the SDK's own threads
            // progress.
            ShadowLooper.idleMainLooper(clockStepMillis, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // The message lists everything heard so far, which shows where the flow stopped.
        throw new AssertionError("Timed out, heard " + heard);
    }

    /**
     * The first reader in range stops the scan, which starts again a second later in the mode for
     * readers in range. Advertisements from then on are heard after the restart.
     */
    private void awaitScanRestart() throws InterruptedException {
        // With 500 ms steps, the one-second restart delay passes within two rounds. The count of 2
        // covers the initial start plus the restart.
        await(() -> Collections.frequency(heard, "scanning started") == 2, 500);
    }

    private int activeScanMode() {
        // get(0) assumes the SDK holds a running scan and throws on an empty list when none is
        // active.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode();
    }

    @Test
    public void scanningFindsReadersByRssiStepsUpWhileInRangeAndStops() throws Exception {
        assertTrue(controller.isScanning());
        // Before any reader is seen, the scan runs in low-power mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, activeScanMode());
        // One advertisement at -80 dBm gives one reader, in seamless range.
        ReaderRadio.advertise(adapter, new DoorReaderStandIn(1, -40, -90, -90), "00:11:22:33:44:55", -80);
        await(() -> controller.countReaders() == 1);
        assertEquals(ReaderState.WITHIN_SEAMLESS_RANGE, controller.listReaders().get(0).readerState());
        // The first reader stops the scan. Waiting for the restart makes sure the next
        // advertisement reaches the new scan's callback.
        awaitScanRestart();
        // The restarted scan uses balanced mode, the mode for readers in range.
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, activeScanMode());
        // The same address heard again updates the known reader instead of adding a second one.
        ReaderRadio.advertise(adapter, new DoorReaderStandIn(1, -40, -90, -90), "00:11:22:33:44:55", -80);
        await(() -> heard.contains("updated"));
        // An explicit opening must start a GATT connection to that address, which shows up as a
        // Gatt on the shadow device.
        controller.openReader(controller.listReaders().get(0), OpeningType.APPLICATION_SPECIFIC);
        await(() -> !shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().isEmpty());
        // Stepping the clock 100 ms at a time lets the short cleanup interval pass, so the reader
        // that is no longer advertising is dropped.
        await(() -> heard.contains("disappeared"), 100);
        assertEquals(0, controller.countReaders());
        assertTrue(heard.contains("appeared WITHIN_SEAMLESS_RANGE"));

        heard.clear();
        // Bluetooth switching off arrives as the system broadcast, and the SDK must stop scanning
        // on it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await(() -> heard.contains("scanning stopped"));
        assertFalse(controller.isScanning());
    }

    @Test
    public void tapOpensAReaderInProximityRangeAndItsSelectReachesTheSecureElement() throws Exception {
        // One reader, advertised from two addresses with different signal strengths.
        DoorReaderStandIn door = new DoorReaderStandIn(1, -60, -70, -65);
        // The weak one, heard first, causes the in-range restart. The strong one, heard after the
        // restart, is the one the tap trigger connects to, while the weak one never gets a GATT.
        BluetoothDevice far = ReaderRadio.advertise(adapter, door, "00:11:22:33:44:66", -95);
        awaitScanRestart();
        BluetoothDevice near = ReaderRadio.advertise(adapter, door, "00:11:22:33:44:55", -50);
        await(() -> !shadowOf(near).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(far).getBluetoothGatts().isEmpty());

        // The reader accepts the connection and offers its service. The phone must then subscribe
        // by writing the descriptor before the SELECT is sent.
        BluetoothGattCharacteristic characteristic = ReaderRadio.accept(near, door);
        BluetoothGattDescriptor subscription = characteristic.getDescriptor(ReaderRadio.SUBSCRIPTION);
        await(() -> subscription.getValue() != null);
        ReaderRadio.sendSelect(near, characteristic, door);

        // The secure element stops at its hidden entry point name, so the phone has no answer.
        await(() -> heard.contains("closed " + OpeningStatus.READER_FAILURE));
        // The descriptor holds {1, 0}, the standard enable-notification value, the same as
        // BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(new byte[]{1, 0}, subscription.getValue());
    }

    @Test
    public void framingSplitsAndReassemblesALongApdu() {
        // Bytes 0 to 49 make every position distinct, so any reordering during reassembly would
        // show.
        byte[] apdu = new byte[50];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        List<ProtocolV1Fragment> fragments = new ApduFragmenter().fragment(apdu);
        // The 50 bytes split into three fragments. The header byte of the first and the last
        // fragment is pinned exactly; the middle fragment's header is not checked.
        assertEquals(3, fragments.size());
        assertEquals((byte) 0x82, fragments.get(0).toBytes()[0]);
        assertEquals((byte) 0x40, fragments.get(2).toBytes()[0]);

        FragmentAssembler assembler = new FragmentAssembler();
        for (ProtocolV1Fragment fragment : fragments) {
            assembler.addFragment(fragment);
        }
        // Feeding all fragments in order must complete the message, and takeMessage must return
        // the original bytes.
        assertTrue(assembler.isComplete());
        assertArrayEquals(apdu, assembler.takeMessage());
    }

    @Test
    public void aTriggerStartsAndStopsOnceHoweverOftenItIsEnabledOrDisabled() {
        List<String> hooks = new ArrayList<>();
        OpeningTrigger trigger = new OpeningTrigger() {
            @Override
            public void onStart() {
                hooks.add("start");
            }

            @Override
            public void onStop() {
                hooks.add("stop");
            }
        };
        // create(null) passes no context; this anonymous trigger overrides only the start and stop
        // hooks.
        trigger.create(null);
        trigger.start();
        trigger.enable();
        trigger.disable();
        trigger.disable();
        trigger.enable();
        // Across start, enable, two disables and a re-enable, the hooks fire only on a change of
        // state. That gives one start before the first disable, one stop for it, none for the
        // repeated disable, and one start for the re-enable.
        assertEquals(List.of("start", "stop", "start"), hooks);
    }
}
