/*
 * Wraps a MobileKeys instance, forwarding most calls and caching the key list, endpoint info and
 * setup-complete flag until a secure element change refreshes them. onSecureElementChange sets the
 * updating flag so the cached getters refetch, compares old and new values, and hands a bitmask of
 * what changed to the executor, which calls every registered listener. Cache reads and the refresh
 * share this object's monitor, while the listener set has its own lock. Changes to the last sync
 * time preference are copied into the cached endpoint info.
 */
package app.belnoren;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of MobileKeys that simply adds caching of some methods and
 * changes notifications.
 */
public class CachingMobileKeys implements MobileKeys, SecureElementListener, TrackerProvider, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(CachingMobileKeys.class);

    private final MobileKeys mobileKeys;
    private final TrackerProvider delegate;
    private final PreferencesProvider preferences;
    private final Executor executor;
    private final Set<MobileKeysListener> listeners = new HashSet<>();

    /**
     * Null means not yet loaded; the getters fill these on first call and reuse them until a
     * refresh clears them.
     */
    private List<MobileKey> cachedKeys;
    private EndpointInfo endpointInfo;
    private Boolean cachedSetupComplete;
    /**
     * True only inside onSecureElementChange; while set, every cached getter goes to the wrapped
     * instance instead of the cache, and a re-entrant change call returns without work.
     */
    private boolean updating;

    public CachingMobileKeys(final MobileKeys mobileKeys, final TrackerProvider delegate,
                             final PreferencesProvider preferences, final Executor executor) {
        this.mobileKeys = mobileKeys;
        this.delegate = delegate;
        this.preferences = preferences;
        this.executor = executor;
    }

    @Override
    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        // Reloads when nothing is cached or a refresh is running; the wrapped list is stored and
        // returned as the same reference.
        if (cachedKeys == null || updating) {
            this.cachedKeys = this.mobileKeys.listMobileKeys();
        }
        return cachedKeys;
    }

    @Override
    public synchronized EndpointInfo getEndpointInfo() throws MobileKeysException {
        if (this.endpointInfo == null || updating) {
            this.endpointInfo = this.mobileKeys.getEndpointInfo();
        }
        return endpointInfo;
    }

    @Override
    public String generateOtp(MobileKey key) throws MobileKeysException {
        return this.mobileKeys.generateOtp(key);
    }

    @Override
    public long getOtpCounter(MobileKey key) throws MobileKeysException {
        return this.mobileKeys.getOtpCounter(key);
    }

    @Override
    public void activateKey(MobileKey key) throws MobileKeysException {
        this.mobileKeys.activateKey(key);
    }

    @Override
    public void deactivateKey(MobileKey key) throws MobileKeysException {
        this.mobileKeys.deactivateKey(key);
    }

    @Override
    public void addListener(MobileKeysListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeListener(MobileKeysListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void applicationStartup(MobileKeysCallback cb, ApplicationProperty... properties) {
        this.mobileKeys.applicationStartup(cb, properties);
    }

    @Override
    public void endpointUpdate(MobileKeysCallback cb) {
        this.mobileKeys.endpointUpdate(cb);
    }

    @Override
    public void endpointSetup(MobileKeysCallback cb, String providerUrl, ApplicationProperty... properties) {
        this.mobileKeys.endpointSetup(cb, providerUrl, properties);
    }

    @Override
    public synchronized boolean isEndpointSetupComplete() throws MobileKeysException {
        // Boolean rather than boolean so null can mark an unloaded value; it is unboxed on return.
        if (this.cachedSetupComplete == null || updating) {
            this.cachedSetupComplete = this.mobileKeys.isEndpointSetupComplete();
        }
        return cachedSetupComplete;
    }

    @Override
    public Session openSeosAccessApiSession(SessionParameters params) throws MobileKeysException, SessionException {
        return this.mobileKeys.openSeosAccessApiSession(params);
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        return this.mobileKeys.openReaderSession();
    }

    @Override
    public void scheduleReadback() {
        this.mobileKeys.scheduleReadback();
    }

    @Override
    public synchronized void onSecureElementChange() {
        if (!updating) {
            // Value 1 marks an endpoint change and value 2 a key change; both changing gives 1 | 2
            // = 3.
            int changedFlags = 0;
            try {
                this.updating = true;

                // The endpoint is checked before the keys; if the key check throws after the
                // endpoint changed, the exception is logged and the finally block still notifies
                // with 1.
                if (hasEndpointChanged()) {
                    changedFlags |= 1;
                }

                if (hasKeysChanged()) {
                    changedFlags |= 2;
                }
            } catch (Exception ex) {
                LOG.warn("Unable to update cache", ex);
            } finally {
                this.updating = false;
                // Listeners are notified only after updating is cleared, and only when at least
                // one flag was set.
                if (changedFlags != 0) {
                    notifyListeners(changedFlags);
                }
            }
        }
    }

    @Override
    public Tracker get() {
        return this.delegate.get();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if ("lastSyncTime".equals(key)) {
            final EndpointInfo cached = this.endpointInfo;
            // Only updates an already cached endpoint whose id is not the string "0"; the sync
            // time is read from preferences for that id.
            if (cached != null && !"0".equals(cached.getEndpointId())) {
                cached.setLastServerSyncTime(this.preferences.getLastSyncTime(cached.getEndpointId()));
            }
        }
    }

    private class NotifyListenersTask implements Runnable {
        private final int type;

        public NotifyListenersTask(final int type) {
            this.type = type;
        }

        @Override
        public void run() {
            // Holds the listener lock while calling out, so add or remove from another thread
            // waits until every listener has been told.
            synchronized (listeners) {
                for (final MobileKeysListener listener : listeners) {
                    listener.onMobileKeysChanged(this.type);
                }
            }
        }
    }

    private void notifyListeners(final int type) {
        executor.execute(new NotifyListenersTask(type));
    }

    private boolean hasEndpointChanged() throws MobileKeysException {
        final EndpointInfo previous = this.endpointInfo;
        // Clearing the field forces getEndpointInfo to refetch; a null result counts as no change,
        // and the field stays null if the fetch throws.
        this.endpointInfo = null;
        final EndpointInfo current = this.getEndpointInfo();
        return current != null && !current.equals(previous);
    }

    private boolean hasKeysChanged() throws MobileKeysException {
        final List<MobileKey> noKeys = Collections.EMPTY_LIST;
        final List<MobileKey> previous = this.cachedKeys;
        // Keys are compared only once setup is complete; otherwise the method reports no change
        // and leaves cachedKeys null, so the next listMobileKeys reloads.
        this.cachedKeys = null;
        if (this.isEndpointSetupComplete()) {
            final List<MobileKey> current = this.listMobileKeys();
            return !current.equals(previous);
        } else {
            return false;
        }
    }

}
