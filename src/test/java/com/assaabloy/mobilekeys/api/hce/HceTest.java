/*
 * Checks the SDK's host card emulation service on Robolectric. It covers what a reader's Seos
 * SELECT gets back before and after the SDK is initialized, which session events follow, how the
 * manifest declares the service and its AIDs, and how the controller switches the component. The
 * two APDU tests reset the API through SdkHost, create the service with Robolectric, and call
 * processCommandApdu directly with a SELECT built from the Seos applet AID.
 */
package com.assaabloy.mobilekeys.api.hce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;

import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.SdkHost;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class HceTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * A SELECT by AID for the Seos applet, built once and sent by both APDU tests.
     */
    private static final byte[] SELECT_SEOS = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes();

    @Test
    public void beforeTheSdkIsReadyAReaderIsAnsweredFileNotFound() throws Exception {
        // With the singleton reset but never initialized, the service answers 6A82, the ISO 7816
        // file-not-found status.
        SdkHost.freshApi();
        HceService service = Robolectric.buildService(HceService.class).create().get();
        assertEquals("6A82", HexUtils.toHex(service.processCommandApdu(SELECT_SEOS, null)));
    }

    @Test
    public void aReadersSelectGoesToTheSecureElementAndIsAnsweredAsItsFailure() throws Exception {
        SdkHost.freshApi();
        // The service is created before initialization, so this also checks that it works with an
        // SDK initialized after it.
        HceService service = Robolectric.buildService(HceService.class).create().get();
        SdkHost.initializedApi();
        List<String> heard = new ArrayList<>();
        new HceConnectionCallback(RuntimeEnvironment.getApplication()).registerReceiver(new HceConnectionListener() {
            @Override
            public void onHceSessionOpened() {
                heard.add("opened");
            }

            @Override
            public void onHceSessionClosed(int status) {
                heard.add("closed");
            }

            @Override
            public void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType type) {
                heard.add(type.name());
            }
        });

        // 6F00 is the ISO 7816 status for an error with no precise diagnosis, given here when the
        // secure element fails the SELECT.
        assertEquals("6F00", HexUtils.toHex(service.processCommandApdu(SELECT_SEOS, null)));
        service.onDeactivated(HceService.DEACTIVATION_LINK_LOSS);
        // Idling the main looper delivers the broadcasts from the deactivation. Exactly one
        // INFO_UNKNOWN arrives, and neither opened nor closed.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("INFO_UNKNOWN"), heard);
    }

    @Test
    public void androidFindsTheHceServiceAndItsAidsInTheSdksManifest() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Limiting the query to this package and asking for meta-data makes the resolved
        // ServiceInfo carry the apdu-service XML reference.
        List<ResolveInfo> found = packageManager.queryIntentServices(new Intent(HostApduService.SERVICE_INTERFACE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()), PackageManager.GET_META_DATA);
        ServiceInfo service = found.get(0).serviceInfo;
        assertEquals(HceService.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_NFC_SERVICE, service.permission);

        // Loads the XML resource named under the host APDU service meta-data key.
        XmlResourceParser xml = service.loadXmlMetaData(packageManager, HostApduService.SERVICE_META_DATA);
        List<String> aids = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        // Start tags ending in -filter carry an AID in android:name. Every other start tag is read
        // for an android:description string resource.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && xml.getName().endsWith("-filter")) {
                aids.add(xml.getAttributeValue(ANDROID, "name"));
            } else if (event == XmlPullParser.START_TAG) {
                descriptions.add(RuntimeEnvironment.getApplication().getString(xml.getAttributeResourceValue(ANDROID, "description", 0)));
            }
        }
        String seos = HexUtils.toHex(SeosConstants.getSeosAppletAid());
        // The first filter holds the full Seos AID; the second holds only a leading part of it.
        assertEquals(seos, aids.get(0));
        assertTrue(seos.startsWith(aids.get(1)));
        // Descriptions are collected in document order.
        assertEquals(List.of("Mobile keys", "Seos"), descriptions);
    }

    @Test
    public void hceIsSwitchedOnAndOffAsAComponent() throws Exception {
        ReaderConnectionController controller = SdkHost.initializedApi().getReaderConnectionController();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName hce = new ComponentName(RuntimeEnvironment.getApplication(), HceService.class);

        // HCE is switched through the component's enabled state, which the package manager then
        // reports back.
        controller.enableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(hce));
        controller.disableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(hce));
    }
}
