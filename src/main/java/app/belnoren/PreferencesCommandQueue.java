/*
 * Keeps at most one pending HTTP request in a private SharedPreferences file, storing its body,
 * URL and method as three strings and exposing them as a java.util.Queue. The stored body decides
 * whether the queue holds anything: size, peek and iterator all read it, offer refuses a second
 * entry, and poll clears the body and URL after reading them. Each change is written with commit,
 * so it reaches storage before the call returns.
 */
package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

/**
 * An implementation of a simple command storage based on Shared Preferences.
 * A command queue that permits a single command in the queue.
 */
public class PreferencesCommandQueue extends AbstractQueue<HttpRequestSpec> implements Queue<HttpRequestSpec> {

    public static final String OUTGOING_COMMAND_KEY = "outgoing.command";
    public static final String OUTGOING_URL_KEY = "outgoing.url";
    public static final String OUTGOING_HTTP_METHOD_KEY = "outgoing.httpMethod";
    public static final String PREFS_NAME = "esp";

    private Context context;

    public PreferencesCommandQueue(Context context) {
        this.context = context;
    }

    @Override
    public Iterator<HttpRequestSpec> iterator() {
        // Returns a one-element view of the stored request, or an empty iterator when no body is
        // stored.
        if (isEmpty()) {
            return Collections.<HttpRequestSpec>emptyList().iterator();
        }
        return Arrays.asList(peek()).iterator();
    }

    @Override
    public int size() {
        return getPreferences().getString(OUTGOING_COMMAND_KEY, null) == null ? 0 : 1;
    }

    @Override
    public boolean offer(HttpRequestSpec httpRequestSpec) {
        // Null is rejected with IllegalArgumentException, while a full queue returns false, as the
        // Queue contract does for capacity limits.
        if (httpRequestSpec == null)
            throw new IllegalArgumentException("Command sequence can not be null");
        if (!isEmpty())
            return false;
        else getPreferences()
                .edit()
                .putString(OUTGOING_COMMAND_KEY, httpRequestSpec.getValue())
                .putString(OUTGOING_URL_KEY, httpRequestSpec.getKey())
                .putString(OUTGOING_HTTP_METHOD_KEY, httpRequestSpec.getMethod().toString())
                .commit();
        return true;
    }

    @Override
    public HttpRequestSpec poll() {
        HttpRequestSpec httpRequestSpec = peek();
        if (null != httpRequestSpec)
            getPreferences()
                    .edit()
                    .remove(OUTGOING_COMMAND_KEY)
                    .remove(OUTGOING_URL_KEY)
                    .commit();
        return httpRequestSpec;
    }

    @Override
    public HttpRequestSpec peek() {
        String value = getPreferences().getString(OUTGOING_COMMAND_KEY, null);
        String key = getPreferences().getString(OUTGOING_URL_KEY, null);
        String method = getPreferences().getString(OUTGOING_HTTP_METHOD_KEY, null);
        // The body alone decides presence; the stored method string is turned back into an
        // HttpMethod by its constant name.
        if (null != value)
            return new HttpRequestSpec(key, value, HttpClient.HttpMethod.valueOf(method));
        return null;
    }

    @Override
    public void clear() {
        // Clears every key in the preferences file, not just the three request keys.
        getPreferences().edit().clear().commit();
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

}
