package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixpanelTracker implements Tracker {
    // Keys are decoded once at class load, in declaration order.
    private static final String PROPERTY_KEY_ONE = StringDecoder.decodeChars("", '\u00e7', '\u0003');
    private static final String PROPERTY_KEY_TWO = StringDecoder.decodeChars("", ',', '\u0002');
    private static final String PROPERTY_KEY_THREE = StringDecoder.decodeWithKeys("", 'F', '\u0011', '\u0002');
    private static final String PROPERTY_KEY_FOUR = StringDecoder.decodeChars("", '\u00f2', '\u0002');
    private static final String PROPERTY_KEY_FIVE = StringDecoder.decodeChars("", '[', '\u0005');
    private static final String PROPERTY_KEY_SIX = StringDecoder.decodeChars("", 'q', '\u0003');
    private static final String PROPERTY_KEY_SEVEN = StringDecoder.decodeChars("", '+', '\u0005');
    private static final String PROPERTY_KEY_EIGHT = StringDecoder.decodeChars("", '\t', '\u0004');
    private static final String PROPERTY_KEY_NINE = StringDecoder.decodeWithKeys("", 'q', '\u00e4', '\u0000');
    public static final String PROPERTY_KEY_TEN = StringDecoder.decodeChars("", '\u00d2', '\u0004');
    private static final Logger LOG = LoggerFactory.getLogger(MixpanelTracker.class);
    private final MixpanelAPI mixpanel;

    private final Preferences deviceInfo;
    private final ThrottleManager eventFilter;
    private final NetworkListener networkListener;
    private final SetupProgressTracker setupProgressTracker;
    private final String projectToken;

    public MixpanelTracker(Context context, Preferences deviceInfo, NetworkListener networkListener, String projectToken) {
        this.deviceInfo = deviceInfo;
        this.projectToken = projectToken;
        this.networkListener = networkListener;
        this.eventFilter = new ThrottleManager(context, projectToken);
        this.mixpanel = createMixpanel(context);
        registerSuperProperties();
        this.setupProgressTracker = new SetupProgressTracker(buildDeviceDescriptor(this.deviceInfo), PreferencesProvider.getPreferences(context));
    }

    private MixpanelAPI createMixpanel(Context context) {
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, StringDecoder.decodeChars("", '\u0096', '\u0001'));
        String distinctId = getOrCreateInstallId(context);
        mixpanelAPI.getPeople().identify(distinctId);
        mixpanelAPI.identify(distinctId);
        return mixpanelAPI;
    }

    @Override
    public void registerSuperProperties() {
        Map<String, Object> mixpanelSuperProperties = new HashMap<>();
        mixpanelSuperProperties.put(StringDecoder.decodeWithKeys("", '\u0092', 'Ý', '\u0001'), this.projectToken);
        String sessionId = this.deviceInfo.getSdkVersion();
        mixpanelSuperProperties.put(StringDecoder.decodeChars("", '\u0092', '\u0001'), sessionId);
        mixpanelSuperProperties.put(StringDecoder.decodeChars("", 'Ù', '\u0005'), buildDeviceDescriptor(this.deviceInfo));
        mixpanelSuperProperties.put(StringDecoder.decodeWithKeys("", 'þ', '>', '\u0001'), this.deviceInfo.isRooted());
        this.mixpanel.registerSuperPropertiesMap(mixpanelSuperProperties);
    }

    private String getOrCreateInstallId(Context context) {
        SharedPreferences mixpanelPrefs = context.getSharedPreferences(StringDecoder.decodeWithKeys("", '²', '\u0098', '\u0000'), Context.MODE_PRIVATE);
        String installId = mixpanelPrefs.getString(StringDecoder.decodeChars("", '\u0080', '\u0005'), null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            mixpanelPrefs.edit().putString(StringDecoder.decodeChars("", 't', '\u0005'), installId).commit();
        }
        return installId;
    }

    @Override
    public void setPersonProperty(String propertyName, int propertyValue) {
        Map<String, Object> tempSuperProperties = new HashMap<>();
        setIdentity(propertyName, tempSuperProperties);
        this.mixpanel.getPeople().set(StringDecoder.decodeChars("", ':', '\u0000'), propertyValue);
        this.mixpanel.registerSuperPropertiesMap(tempSuperProperties);
        if (this.setupProgressTracker.shouldTrackStep(propertyValue)) {
            trackEvent(new SetupStepEvent(propertyValue));
        }
    }

    private String buildDeviceDescriptor(Preferences preferences) {
        return preferences.getManufacturer() + '|' + preferences.getModel() + '|' + preferences.getOsVersion() + '|' + preferences.getSdkVersion();
    }

    @Override
    public void trackTimedEvent(Event.EventType eventName) {
        this.mixpanel.timeEvent(eventName.getLabel());
    }

    @Override
    public void trackEvent(Event event) {
        if (this.eventFilter.isEventAllowed(event)) {
            Map<String, ? extends Number> eventMetrics = event.getMetrics();
            if (!eventMetrics.isEmpty()) {
                this.mixpanel.getPeople().increment(eventMetrics);
            }
            Map<String, Object> mixpanelProperties = event.getParameters();
            mixpanelProperties.put(StringDecoder.decodeChars("", '\u0085', '\u0003'), TimeUnit.MILLISECONDS.toHours(this.deviceInfo.getRetryDelay()));
            mixpanelProperties.put(StringDecoder.decodeWithKeys("", '¨', '\r', '\u0000'), this.networkListener.isNetworkAvailable());
            LOG.debug(StringDecoder.decodeChars("", 'b', '\u0002'), event.getType());
            this.mixpanel.trackMap(event.getType().getLabel(), mixpanelProperties);
        }
    }

    @Override
    public void identifyUser(String userId) {
        Map<String, Object> tempSuperProperties = new HashMap<>();
        setIdentity(userId, tempSuperProperties);
        this.mixpanel.registerSuperPropertiesMap(tempSuperProperties);
    }

    private void setIdentity(String userId, Map<String, Object> tempSuperProperties) {
        if (userId != null) {
            this.mixpanel.getPeople().set(StringDecoder.decodeWithKeys("", '@', 'é', '\u0001'), userId);
            tempSuperProperties.put(StringDecoder.decodeChars("", 'Ñ', '\u0000'), userId);
        }
        this.mixpanel.getPeople().set(StringDecoder.decodeWithKeys("", '\u000f', '7', '\u0001'), "");
        tempSuperProperties.put(StringDecoder.decodeChars("", '\u000b', '\u0001'), "");
    }
}
