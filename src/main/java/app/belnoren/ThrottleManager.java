/*
 * Decides which tracked events may be sent by holding a set of allowed event labels. On
 * construction it builds a device-specific URL and loads the set stored in shared preferences,
 * which defaults to every EventType label. If the URL is valid, it also starts a background fetch
 * of a new set. A successful fetch replaces the throttle and persists its events, so later checks
 * and later constructions use the new set. isEventAllowed tests an event's type label against the
 * current set.
 */
package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.statistics.EventThrottle;
import com.assaabloy.mobilekeys.api.internal.util.SdkVersion;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottleManager {
    private static final Logger log = LoggerFactory.getLogger(ThrottleManager.class);
    private static final String THROTTLE_CONFIG_KEY = "eventThrottleConfig";
    private static final String EVENT_NAMES_PATH = "event-names";
    private final String eventNamesUrl;
    private final String applicationId;
    private final SharedPreferences preferences;
    /**
     * Volatile because the background task writes it while isEventAllowed reads it on other
     * threads.
     */
    private volatile EventThrottle throttle;

    /**
     * On a non-success response, an empty or malformed body, or HttpException, the previously
     * loaded throttle stays in use.
     */
    class ThrottleFetchTask extends AsyncTask<Void, Void, Void> {
        ThrottleFetchTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            UrlConnectionHttpClient client = new UrlConnectionHttpClient();

            try {
                HttpResponse response = client.request(eventNamesUrl, null, HttpClient.HttpMethod.GET);
                // An unsuccessful response leaves the current throttle unchanged.
                if (!response.isSuccessful()) {
                    return null;
                }

                // An empty body makes Gson return null. Either a null result or a null event set
                // keeps the current throttle.
                EventThrottle fetched = new Gson().fromJson(response.getBody(), EventThrottle.class);
                if (fetched == null || fetched.getEvents() == null) {
                    return null;
                }
                // The new throttle takes effect immediately. Its events are saved under the same
                // key that refreshThrottle reads on the next construction.
                throttle = fetched;
                preferences.edit().putStringSet("eventThrottleConfig", throttle.getEvents()).apply();
            } catch (HttpException | JsonParseException e) {
                log.warn("Could not get EventThrottle from server, falling back to previous one", e);
            }

            return null;
        }
    }

    /**
     * The base URL comes from ServerUrlProvider, and the constructor already starts the fetch.
     */
    public ThrottleManager(Context context, String applicationId) {
        this.applicationId = applicationId;
        this.eventNamesUrl = this.buildEventNamesUrl(ServerUrlProvider.getBaseUrl(context));
        this.preferences = PreferencesProvider.fromContext(context);
        this.refreshThrottle();
    }

    /**
     * Behaves like the other constructor but takes the base URL from the caller.
     */
    public ThrottleManager(Context context, String applicationId, String baseUrlFromLocalConfig) {
        this.applicationId = applicationId;
        this.eventNamesUrl = this.buildEventNamesUrl(baseUrlFromLocalConfig);
        this.preferences = PreferencesProvider.fromContext(context);
        this.refreshThrottle();
    }

    private void refreshThrottle() {
        // On first run nothing is stored, so every EventType label is allowed until a fetch
        // succeeds.
        this.throttle = new EventThrottle(this.preferences.getStringSet("eventThrottleConfig", this.allEventNames()));
        // An invalid base URL leaves eventNamesUrl null, so only the stored or default set is
        // used.
        if (this.eventNamesUrl != null) {
            (new ThrottleFetchTask()).execute(new Void[0]);
        }

    }

    private Set<String> allEventNames() {
        Set<String> result = new HashSet<>();
        Event.EventType[] eventTypes = Event.EventType.values();
        int count = eventTypes.length;

        for(int index = 0; index < count; ++index) {
            Event.EventType eventType = eventTypes[index];
            result.add(eventType.getLabel());
        }

        return result;
    }

    /**
     * Matching is by label, such as "Key issued", so changing a label in Event.EventType changes
     * which events pass.
     */
    public boolean isEventAllowed(Event event) {
        return this.throttle.getEvents().contains(event.getType().getLabel());
    }

    private String buildEventNamesUrl(String unsafeBaseUrl) {
        String pathSuffix = this.buildPathSuffix();

        try {
            URL url = new URL(unsafeBaseUrl);
            URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + this.buildPathSuffix(), null, null);
            return uri.toURL().toExternalForm();
        } catch (MalformedURLException e) {
            log.error("Base url is invalid: {}", unsafeBaseUrl, e);
            return null;
        } catch (URISyntaxException e) {
            log.error("Was not able to escape DevicePath: {}", pathSuffix, e);
            return null;
        }
    }

    private String buildPathSuffix() {
        // The path segments are manufacturer, model, OS release, SDK API version and application
        // ID, ending with a slash.
        return "event-names/" + Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.VERSION.RELEASE + '/' + SdkVersion.getApiVersion() + '/' + this.applicationId + "/";
    }
}
