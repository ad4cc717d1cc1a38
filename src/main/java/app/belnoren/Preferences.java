/*
 * Declares the settings store the code reads and writes. It covers device properties such as OS
 * and SDK version, manufacturer, model, SIM operator and BLE, HCE and NFC support. It also holds a
 * properties checksum, per-endpoint last sync times, access tokens, debug and auto-retry flags,
 * and the retry delay.
 */
package app.belnoren;

public interface Preferences {

    String getOsVersion();

    String getSdkVersion();

    boolean supportsBle();

    boolean supportsHce();

    String getOpenMobileApi();

    String getManufacturer();

    String getModel();

    String getSimOperator();

    void setPropertiesChecksum(long value);

    long getPropertiesChecksum();

    String getPushProvider();

    void clear();

    boolean isRooted();

    boolean isNfcEnabled();

    boolean hasNfcPermission();

    void setOsVersion(String osVersion);

    String getCertificate();

    /**
     * The endpoint's last server sync, -1 before the first.
     */
    long getLastSyncTime(String endpointId);

    void putLastSyncTime(String endpointId, long time);

    String getAccessToken();

    String getOrCreateAccessToken();

    boolean isDebug();

    void setAutoRetry(boolean isAutoRetryEnabled);

    long getRetryDelay();

}
