/*
 * Answers the SDK's Preferences queries from two sources: a private SharedPreferences file named
 * "mobilekeys" for stored values, and live lookups of Build, the telephony service and the BLE and
 * NFC helpers for device facts. Every write goes through apply(), so it is visible in memory at
 * once and reaches disk later. A first-start time is written at construction when absent and
 * rewritten by clear(), and getRetryDelay measures from it.
 */
package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.util.SdkVersion;

import java.util.UUID;

/**
 * The SDK's device facts and stored settings: the properties checksum, each endpoint's last
 * server sync and the access token. A sync also writes "lastSyncTime", which listeners hear.
 */
public class PreferencesProvider implements Preferences {
    private static final String PREFERENCES_NAME = "mobilekeys";
    private static final String LAST_SYNC_TIME = "lastSyncTime";
    private static final String SYNC_TIME_PREFIX = "syncTime.";
    private static final String PROPERTIES_CHECKSUM = "propertiesChecksum";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String OS_VERSION = "osVersion";
    private static final String PUSH_PROVIDER = "pushProvider";
    private static final String CERTIFICATE = "certificate";
    private static final String AUTO_RETRY = "autoRetry";
    private static final String FIRST_START = "firstStart";

    private final Context context;
    private final SharedPreferences preferences;

    public PreferencesProvider(Context context) {
        // The application context is kept so that a passed Activity is not held for the object's
        // lifetime. The preferences file is the same either way.
        this.context = context.getApplicationContext();
        this.preferences = getPreferences(context);
        // Written only when missing, so the first-start time survives later constructions and app
        // restarts.
        if (!preferences.contains(FIRST_START)) {
            preferences.edit().putLong(FIRST_START, System.currentTimeMillis()).apply();
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences fromContext(Context context) {
        return getPreferences(context);
    }

    /**
     * SharedPreferences holds change listeners by weak reference, so the caller must keep its own
     * reference for the listener to go on being called.
     */
    public void register(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public String getOsVersion() {
        // Until setOsVersion stores a value, this returns the running release; once stored, the
        // value stays even after the OS changes.
        return preferences.getString(OS_VERSION, Build.VERSION.RELEASE);
    }

    @Override
    public void setOsVersion(String osVersion) {
        preferences.edit().putString(OS_VERSION, osVersion).apply();
    }

    @Override
    public String getSdkVersion() {
        return SdkVersion.getApiVersion();
    }

    @Override
    public boolean supportsBle() {
        return BleSupportHelper.supportsBle(context);
    }

    @Override
    public boolean supportsHce() {
        return NfcSupportHelper.supportsNfc(context);
    }

    @Override
    public boolean hasNfcPermission() {
        return NfcSupportHelper.hasNfcPermission(context);
    }

    @Override
    public boolean isNfcEnabled() {
        return NfcSupportHelper.isNfcEnabled(context);
    }

    /**
     * The SDK has no Open Mobile API secure element.
     */
    @Override
    public String getOpenMobileApi() {
        return Boolean.toString(false);
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getSimOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony service.
        return telephony != null ? telephony.getSimOperatorName() : null;
    }

    @Override
    public void setPropertiesChecksum(long value) {
        preferences.edit().putLong(PROPERTIES_CHECKSUM, value).apply();
    }

    @Override
    public long getPropertiesChecksum() {
        // 0 means no checksum has been stored.
        return preferences.getLong(PROPERTIES_CHECKSUM, 0);
    }

    @Override
    public String getPushProvider() {
        return preferences.getString(PUSH_PROVIDER, null);
    }

    /**
     * Forgets the endpoint's settings; the device facts stay.
     */
    @Override
    public void clear() {
        // Clears every stored value, including the OS version, access token, checksum and sync
        // times. In the same edit it writes a new first-start time, so getRetryDelay starts again
        // from about 0.
        preferences.edit().clear().putLong(FIRST_START, System.currentTimeMillis()).apply();
    }

    @Override
    public boolean isRooted() {
        return RootDetector.isDeviceRooted(context);
    }

    @Override
    public String getCertificate() {
        return preferences.getString(CERTIFICATE, null);
    }

    @Override
    public long getLastSyncTime(String endpointId) {
        // Each endpoint has its own key; for example, endpoint "e1" is read from "syncTime.e1". A
        // result of -1 means that endpoint never synced.
        return preferences.getLong(SYNC_TIME_PREFIX + endpointId, -1);
    }

    @Override
    public void putLastSyncTime(String endpointId, long time) {
        // Both keys go in one edit, so lastSyncTime holds the time last put for any endpoint.
        preferences.edit().putLong(SYNC_TIME_PREFIX + endpointId, time).putLong(LAST_SYNC_TIME, time).apply();
    }

    @Override
    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    /**
     * The access token, made on first use.
     */
    @Override
    public String getOrCreateAccessToken() {
        String token = getAccessToken();
        if (token == null) {
            // A random UUID in its 36-character text form; apply() makes it visible to the next
            // read in this process.
            token = UUID.randomUUID().toString();
            preferences.edit().putString(ACCESS_TOKEN, token).apply();
        }
        return token;
    }

    @Override
    public boolean isDebug() {
        // True when the app is built debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void setAutoRetry(boolean isAutoRetryEnabled) {
        preferences.edit().putBoolean(AUTO_RETRY, isAutoRetryEnabled).apply();
    }

    /**
     * How long the SDK has been set up on this device, in milliseconds.
     */
    @Override
    public long getRetryDelay() {
        // For example, a first start at 1,000 ms and a current time of 61,000 ms gives 60,000. If
        // the entry were missing, the default would make the result about 0.
        return System.currentTimeMillis() - preferences.getLong(FIRST_START, System.currentTimeMillis());
    }
}
