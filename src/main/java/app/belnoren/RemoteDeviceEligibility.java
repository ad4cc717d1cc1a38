/*
 * Works out which opening methods a device supports by combining local BLE and NFC hardware checks
 * with per-model statistics. The statistics come from a server or from built-in defaults. fromUrl
 * appends manufacturer, model, OS release and API version to the server path, requests it with
 * short timeouts and parses the JSON body. A failure while building the URL or sending the
 * request, or a non-success status, becomes a DeviceEligibilityException. fromDefaults skips the
 * network and uses empty statistics with NORMAL sensitivity. Every capability query is derived
 * from verifiedBleOpeningTypes or the NFC flag.
 */
package app.belnoren;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;
import com.assaabloy.mobilekeys.api.internal.util.SdkVersion;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class RemoteDeviceEligibility implements DeviceEligibility {
    private static final String STATISTICS_CONTENT_TYPE = "application/vnd.assaabloy.seos-mobile-services.mobile-statistics-1.0+json";
    /**
     * Passed twice to the HTTP client, so both of its timeouts are one second.
     */
    private static final int TIMEOUT_MILLIS = 1000;
    /**
     * An empty map with NORMAL sensitivity, used when no server data is fetched.
     */
    private static final ThunderhoofStatistics DEFAULT_STATISTICS = new ThunderhoofStatistics(
            Collections.emptyMap(), RssiSensitivity.NORMAL.name());

    private final ThunderhoofStatistics statistics;
    private final boolean bleSupported, nfcSupported;

    private RemoteDeviceEligibility(ThunderhoofStatistics statistics,
                                    boolean bleSupported,
                                    boolean nfcSupported) {
        this.statistics = statistics;
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    public static DeviceEligibility fromContext(Context context) throws DeviceEligibilityException {
        String baseUrl = ServerUrlProvider.getBaseUrl(context);
        return fromUrl(context, baseUrl);
    }

    public static DeviceEligibility fromDefaults(Context context) {
        boolean bleSupported = BleSupportHelper.supportsBle(context);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(context);
        return new RemoteDeviceEligibility(DEFAULT_STATISTICS, bleSupported, nfcSupported);
    }

    public static DeviceEligibility fromUrl(Context context,
                                            String serverUrl) throws DeviceEligibilityException {
        HttpClient client = new UrlConnectionHttpClient(STATISTICS_CONTENT_TYPE,
                TIMEOUT_MILLIS, TIMEOUT_MILLIS);
        boolean bleSupported = BleSupportHelper.supportsBle(context);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(context);
        HttpResponse response;

        try {
            URL serviceUrl = new URL(serverUrl);
            // The multi-argument URI constructor quotes illegal characters in the path, so a model
            // name with spaces is encoded. The base URL's query and fragment are dropped, and a
            // port of -1 counts as no port.
            URI statsUri = new URI(serviceUrl.getProtocol(), null, serviceUrl.getHost(),
                    serviceUrl.getPort(), serviceUrl.getPath() + deviceInfo(), null, null);
            // A GET request with an empty body.
            response = client.request(statsUri.toURL().toExternalForm(), "", HttpClient.HttpMethod.GET);
        } catch (Exception e) {
            // Every exception from URL parsing or the request is wrapped here, so callers handle
            // just one exception type.
            throw new DeviceEligibilityException("Failed to load device info", e);
        }

        if (response.isSuccessful()) {
            ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(response.getBody());
            return new RemoteDeviceEligibility(statistics, bleSupported, nfcSupported);
        } else {
            String detail = "Failed to load device info, status: " + response.getStatusCode() +
                    ", body: " + response.getBody();
            throw new DeviceEligibilityException(detail);
        }
    }

    @Override
    public RssiSensitivity recommendedRssiSensitivity() {
        return statistics.rssiCompensation();
    }

    @Override
    public Set<OpeningType> verifiedBleOpeningTypes() {
        // Without BLE hardware no type is verified, whatever the statistics say.
        if (!bleSupported) return Collections.emptySet();
        Set<OpeningType> types = new HashSet<OpeningType>();
        for (OpeningType type : OpeningType.values()) {
            if (statistics.supportsOpeningType(type)) {
                types.add(type);
            }
        }
        return types;
    }

    @Override
    public boolean nfcVerified() {
        return nfcSupported && statistics.supportsNfc();
    }

    @Override
    public boolean bleVerified() {
        // True only when every OpeningType value is verified; one missing type makes it false.
        return verifiedBleOpeningTypes().size() == OpeningType.values().length;
    }

    @Override
    public boolean supportsTap() {
        // Tap counts as supported through verified NFC or through BLE proximity opening.
        return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
    }

    @Override
    public boolean supportsTwistAndGo() {
        return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
    }

    @Override
    public boolean supportsSeamless() {
        return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
    }

    /**
     * Produces a path suffix in the form manufacturer/model/release/apiVersion/, which always ends
     * with a slash.
     */
    private static String deviceInfo() {
        return Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.VERSION.RELEASE + '/' +
                SdkVersion.getApiVersion() + '/';
    }
}
