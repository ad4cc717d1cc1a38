package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.SdkHost;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ReaderRadio;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import reader.DoorReaderStandIn;
import server.KeyServerStandIn;

/**
 * The host's part, run under Robolectric: the app's calls to the SDK, and Android starting its
 * services and carrying a door reader's radio. Run it with the README's command; the invitation
 * code comes from the system property code.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Prints what the call returned, or the SDK's error and where it stopped.
     */
    private static void step(String name, Callable<Object> call) {
        // Any Throwable, errors included, becomes a printed result, so later steps still run.
        Object result;
        try {
            result = call.call();
        } catch (Throwable e) {
            result = e;
        }
        if (result instanceof Throwable) {
            Throwable root = (Throwable) result;
            // Walks to the innermost cause, which shows where the failure stopped.
            while (root.getCause() != null) {
                root = root.getCause();
            }
            // For a MobileKeysException the SDK's error code is printed instead of the exception
            // text; the root is added only when it differs from the thrown exception.
            result = "failed: " + (result instanceof MobileKeysException ? ((MobileKeysException) result).getErrorCode() : result)
                    + (root != result ? ", stopped at " + root : "");
        }
        System.out.println("EXAMPLE " + name + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyServerStandIn server = SdkHost.startServer();
        // Permissions, the LE feature and an enabled adapter are set before any SDK call, so
        // eligibility and scanning find Bluetooth available.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        step("checkEligibility supportsTap", () -> MobileKeysApi.checkEligibility(app).supportsTap());
        MobileKeysApi api = SdkHost.freshApi();
        api.initialize(app, new ApiConfiguration.Builder().setApplicationId("example-app").setApplicationDescription("Example 1.0").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[0], 1).build());
        MobileKeys mobileKeys = api.getMobileKeys();
        step("getMobileKeys", () -> mobileKeys.getClass().getSimpleName());

        SdkHost.Callback setup = new SdkHost.Callback();
        // The invitation code comes from the system property code, with a default used when it is
        // unset.
        String code = System.getProperty("code", "EX4O-NC5C-WMPE-W2EY");
        // Each asynchronous call reports to its own Callback; step then blocks on await and prints
        // what arrived.
        mobileKeys.endpointSetup(setup, code);
        step("endpointSetup " + code, setup::await);
        step("isEndpointSetupComplete", mobileKeys::isEndpointSetupComplete);
        step("getEndpointInfo", mobileKeys::getEndpointInfo);
        SdkHost.Callback update = new SdkHost.Callback();
        mobileKeys.endpointUpdate(update);
        step("endpointUpdate", update::await);
        SdkHost.Callback startup = new SdkHost.Callback();
        mobileKeys.applicationStartup(startup);
        step("applicationStartup", startup::await);
        step("listMobileKeys", mobileKeys::listMobileKeys);
        // A key named by the same OID as SeosCard.OID, with metadata parsed from an empty FF42 TLV
        // and cast to Metadata.
        MobileKey key = new MobileKey(new Oid(HexUtils.toBytes("2B0601040183C5100102")),
                (Metadata) new SeosInputStream(HexUtils.toBytes("FF42 00")).readObject());
        step("generateOtp", () -> mobileKeys.generateOtp(key));
        step("getOtpCounter", () -> mobileKeys.getOtpCounter(key));
        // Void calls are wrapped to return a word, so step has something to print on success.
        step("activateKey", () -> {
            mobileKeys.activateKey(key);
            return "activated";
        });
        step("deactivateKey", () -> {
            mobileKeys.deactivateKey(key);
            return "deactivated";
        });
        step("scheduleReadback", () -> {
            mobileKeys.scheduleReadback();
            return "scheduled";
        });

        ReaderConnectionController controller = api.getReaderConnectionController();
        SdkHost.Callback opening = new SdkHost.Callback();
        // Closed and failed connections both report their status to opening, and the opened event
        // is ignored, so the openReader step waits for the connection to end.
        new ReaderConnectionCallback(app).registerReceiver(new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult result) {
                opening.report(result.getOpeningStatus());
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status) {
                opening.report(status);
            }
        });
        controller.startScanning();
        // The scan service is created and started by hand through Robolectric's service
        // controller.
        Robolectric.buildService(BleScanService.class).create().startCommand(0, 1);
        DoorReaderStandIn door = new DoorReaderStandIn(1, -60, -70, -65);
        // Waits until a scan callback is registered, so the advertisement below has a listener.
        while (shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
            Thread.sleep(10);
        }
        BluetoothDevice device = ReaderRadio.advertise(adapter, door, "00:11:22:33:44:55", -50);
        // The first reader in range stops the scan; a second later it starts again, stepped up
        // from low power. The reader's next advertisement is heard after that.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Each pass moves the main looper 100 ms forward, so the delayed restart can fire.
        while (scanner.getActiveScans().isEmpty() || scanner.getActiveScans().get(0).scanSettings().getScanMode() != ScanSettings.SCAN_MODE_BALANCED) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        step("scan mode with a reader in range", () -> scanner.getActiveScans().get(0).scanSettings().getScanMode());
        // The RSSI is kept so that the loop below can tell when the second advertisement, at -45,
        // has reached the reader list.
        int rssi = controller.listReaders().get(0).rssi();
        ReaderRadio.advertise(adapter, door, "00:11:22:33:44:55", -45);
        while (controller.listReaders().get(0).rssi() == rssi) {
            Thread.sleep(10);
        }
        step("listReaders", controller::listReaders);
        // Opens the first listed reader; the loop then waits for the SDK's GATT connection to the
        // advertised device.
        controller.openReader(controller.listReaders().get(0), OpeningType.APPLICATION_SPECIFIC);
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            Thread.sleep(10);
        }
        BluetoothGattCharacteristic characteristic = ReaderRadio.accept(device, door);
        // The descriptor gets a value once the SDK subscribes to the characteristic, and the
        // reader's SELECT is sent only after that.
        while (characteristic.getDescriptor(ReaderRadio.SUBSCRIPTION).getValue() == null) {
            Thread.sleep(10);
        }
        ReaderRadio.sendSelect(device, characteristic, door);
        // Blocks until the listener reports a closed or failed connection.
        step("openReader", opening::await);
        step("stopScanning", () -> {
            controller.stopScanning();
            // Returns isScanning right after stopScanning, so the printed value shows whether the
            // scan stopped.
            return controller.isScanning();
        });

        // The HCE service is sent a SELECT of the Seos applet AID directly, with null extras, and
        // its answer is printed as hex.
        HceService hce = Robolectric.buildService(HceService.class).create().get();
        step("NFC SELECT", () -> HexUtils.toHex(hce.processCommandApdu(
                SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes(), null)));
        // Runs the main-looper tasks still queued before the key server stops.
        ShadowLooper.idleMainLooper();
        server.stop();
    }
}
