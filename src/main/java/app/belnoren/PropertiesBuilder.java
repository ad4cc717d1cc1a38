/*
 * Collects application, device, endpoint and secure-element details into one map of endpoint API
 * properties with string values. buildProperties takes these sources from a SetupContext and
 * delegates to buildPropertyMap. buildPropertyMap fills a TreeMap through one helper per source,
 * so keys come out in the enum's declaration order. The helpers write distinct keys, so their call
 * order does not change any value. A null endpoint info or null property array just leaves those
 * keys out; the other sources must be non-null.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class PropertiesBuilder {

    private PropertiesBuilder() {

    }

    /**
     * The varargs properties are only scanned for a push ID. Every other application property is
     * ignored.
     */
    public static Map<EndpointApiProperty, String> buildProperties(SetupContext source, ApplicationProperty... properties) {
        return buildPropertyMap(
                source.getEndpointInfo(),
                source.getStorage(),
                source.getApiConfiguration(),
                source.getSecureElement(),
                properties);
    }

    public static Map<EndpointApiProperty, String> buildPropertyMap(EndpointInfo endpointInfo, Preferences preferences, ApiConfiguration apiConfiguration, SecureElementService secureElementService, ApplicationProperty[] properties){
        // TreeMap orders enum keys by ordinal and rejects null keys. Null values from the sources
        // are stored as they are.
        Map<EndpointApiProperty, String> propertyMap = new TreeMap<>();
        putApplicationProperties(apiConfiguration, propertyMap);
        putPushId(properties, propertyMap);
        putDeviceProperties(preferences, propertyMap);
        putEndpointProperties(endpointInfo, propertyMap);
        putSecureElementProperties(secureElementService, propertyMap);
        return propertyMap;
    }

    private static void putSecureElementProperties(SecureElementService secureElementService, Map<EndpointApiProperty, String> propertyMap) {
        // The type is stored by enum name. The product name fills the diversification-data key and
        // the vendor name fills the issuer-ID key.
        propertyMap.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, secureElementService.getSecureElementType().name());
        propertyMap.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, secureElementService.getProductName());
        propertyMap.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, secureElementService.getVendorName());
    }

    private static void putApplicationProperties(ApiConfiguration apiConfiguration, Map<EndpointApiProperty, String> propertyMap) {
        propertyMap.put(EndpointApiProperty.APPLICATION_VERSION, apiConfiguration.applicationDescription());
        propertyMap.put(EndpointApiProperty.APPLICATION_ID, apiConfiguration.applicationId());
    }

    /**
     * If several PUSH_ID entries are given, the last one wins. A null array adds nothing.
     */
    private static void putPushId(ApplicationProperty[] properties, Map<EndpointApiProperty, String> propertyMap) {
        if (properties != null) {
            for (ApplicationProperty property: properties) {
                if (property.key() == ApplicationProperty.Key.PUSH_ID) {
                    propertyMap.put(EndpointApiProperty.PUSH_ID, property.value());
                }
            }
        }
    }

    private static void putDeviceProperties(Preferences preferences, Map<EndpointApiProperty, String> propertyMap) {
        propertyMap.put(EndpointApiProperty.OS_VERSION, preferences.getOsVersion());
        propertyMap.put(EndpointApiProperty.PUSH_PROVIDER, preferences.getPushProvider());
        propertyMap.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(preferences.supportsBle()));
        propertyMap.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(preferences.supportsHce()));
        // NFC capability is always reported as "false", whatever the preferences hold.
        propertyMap.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(Boolean.FALSE));
        propertyMap.put(EndpointApiProperty.OPEN_MOBILE_API, preferences.getOpenMobileApi());
        propertyMap.put(EndpointApiProperty.DEVICE_MANUFACTURER, preferences.getManufacturer());
        propertyMap.put(EndpointApiProperty.DEVICE_MODEL, preferences.getModel());
        propertyMap.put(EndpointApiProperty.SIM_OPERATOR, preferences.getSimOperator());
        propertyMap.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(preferences.isRooted()));
        propertyMap.put(EndpointApiProperty.MOBILE_SDK_VERSION, preferences.getSdkVersion());
        propertyMap.put(EndpointApiProperty.ACCESS_TOKEN, preferences.getAccessToken());
    }

    private static void putEndpointProperties(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> propertyMap) {
        // Without endpoint info, none of the endpoint keys are written, including ENDPOINT_ID.
        if (endpointInfo != null) {
            // Algorithms are sent as their numeric IDs in decimal text.
            propertyMap.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            propertyMap.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            propertyMap.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            propertyMap.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            propertyMap.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            propertyMap.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            propertyMap.put(EndpointApiProperty.SNMP_BUFFER_SIZE, endpointInfo.getSnmpBufferSize());
            // The SNMP engine ID and username are sent only while the endpoint is not yet
            // personalized.
            if (!endpointInfo.isPersonalized()) {
                propertyMap.put(EndpointApiProperty.SNMP_ENGINE_ID, endpointInfo.getEngineId());
                propertyMap.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            // An ID of "0" counts as unassigned and is left out.
            if (endpointInfo.getEndpointId() != null && !endpointInfo.getEndpointId().equals("0")) {
                propertyMap.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getEndpointId());
            }
        }
    }
}
