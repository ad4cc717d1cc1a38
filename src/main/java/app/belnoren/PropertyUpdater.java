/*
 * Sends the endpoint's properties to the server only when they have changed since the last
 * successful upload. It builds the property map from the setup context, reduces it to an Adler-32
 * checksum and compares that with the stored checksum; on a mismatch it PUTs the map as JSON.
 * Every path ends by returning a MobileKeysCallbackHandler that reports success or an ApiException
 * to the callback.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync task which updates the endpoint properties on the server when they changed.
 */
public class PropertyUpdater implements Task {

    private static final Logger log = LoggerFactory.getLogger(PropertyUpdater.class);
    private final HttpClient httpClient;
    private final MobileKeysCallback callback;
    private final SetupContext context;
    private ApplicationProperty[] properties;

    public PropertyUpdater(HttpClient httpClient, MobileKeysCallback callback, SetupContext context, ApplicationProperty... properties) {
        this.httpClient = httpClient;
        this.callback = callback;
        this.context = context;
        this.properties = properties;
    }

    @Override
    public SyncTask execute() {
        ApiConfiguration apiConfiguration = context.getApiConfiguration();

        Map<EndpointApiProperty, String> propertyMap = PropertiesBuilder.buildPropertyMap(context.getEndpointInfo(), context.getStorage(), apiConfiguration, context.getSecureElement(), properties);
        // The checksum covers values only, in the map's iteration order, and skips null and empty
        // ones; a map whose values are all empty therefore checksums to 1, the Adler-32 start
        // value, the same as an empty map.
        long checksum = computeChecksum(propertyMap);

        if (context.getStorage().getPropertiesChecksum() != checksum) {
            try {
                String data = new Gson().toJson(new UpdateProperties().withProperties(propertyMap));
                HttpResponse response = httpClient.request(buildUpdateUrl(), data, HttpClient.HttpMethod.PUT);
                // A non-success reply keeps the old checksum, so a later run sends the same
                // properties again.
                if (!response.isSuccessful()) {
                    ApiException exception = new ApiException(InternalErrorCode.INTERNAL_ERROR, "Request failed with status code " + response.getStatusCode() + ", body: " + response.getBody());
                    return new MobileKeysCallbackHandler(callback, exception);
                }
                // The checksum is stored only after a successful reply; the last sync time is
                // recorded only for a personalized endpoint, keyed by its endpoint id.
                context.getStorage().setPropertiesChecksum(checksum);
                if (context.getEndpointInfo().isPersonalized()) {
                    context.getStorage().putLastSyncTime(context.getEndpointInfo().getEndpointId(), System.currentTimeMillis());
                }
            } catch (HttpException httpException) {
                // Transport failures are logged and reported as SERVER_COMMUNICATION_FAILED, also
                // leaving the stored checksum unchanged.
                log.warn(httpException.getMessage());
                ApiException exception = new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, httpException);
                return new MobileKeysCallbackHandler(callback, exception);
            }
        }
        return new MobileKeysCallbackHandler(callback);
    }

    /**
     * Adds no separator after the direct download URL, so the path starts right after its last
     * character; the access token travels as a query parameter.
     */
    private String buildUpdateUrl() {
        return context.getEndpointInfo().getDirectDownloadURL()
                + "v1/endpoint/" + context.getEndpointInfo().getEndpointId()
                + "/properties" + "?accessToken=" + context.getStorage().getAccessToken();
    }

    private long computeChecksum(Map<EndpointApiProperty, String> map) {
        Adler32 checksum = new Adler32();
        for (String value : map.values()) {
            if (value != null && !value.isEmpty()) {
                checksum.update(value.getBytes(Charset.forName("UTF-8")));
            }
        }
        return checksum.getValue();
    }

}
