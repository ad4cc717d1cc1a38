package com.assaabloy.mobilekeys.api.hce;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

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

@RunWith(RobolectricTestRunner.class)
public class HceTest {
    private static final byte[] SELECT_SEOS = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes();

    @Test
    public void beforeTheSdkIsReadyAReaderIsAnsweredFileNotFound() throws Exception {
        SdkHost.freshApi();
        HceService service = Robolectric.buildService(HceService.class).create().get();
        assertEquals("6A82", HexUtils.toHex(service.processCommandApdu(SELECT_SEOS, null)));
    }

    @Test
    public void aReadersSelectGoesToTheSecureElementAndIsAnsweredAsItsFailure() throws Exception {
        SdkHost.freshApi();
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

        assertEquals("6F00", HexUtils.toHex(service.processCommandApdu(SELECT_SEOS, null)));
        service.onDeactivated(HceService.DEACTIVATION_LINK_LOSS);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("INFO_UNKNOWN"), heard);
    }

    @Test
    public void hceIsSwitchedOnAndOffAsAComponent() throws Exception {
        ReaderConnectionController controller = SdkHost.initializedApi().getReaderConnectionController();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName hce = new ComponentName(RuntimeEnvironment.getApplication(), HceService.class);

        controller.enableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(hce));
        controller.disableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(hce));
    }
}
