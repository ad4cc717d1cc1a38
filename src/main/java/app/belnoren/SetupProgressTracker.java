package app.belnoren;

import android.content.SharedPreferences;

/**
 * Remembers, per device, the furthest setup step already tracked, so that each step is tracked
 * once.
 */
public class SetupProgressTracker {
    private final String key;
    private final SharedPreferences preferences;

    public SetupProgressTracker(String deviceDescriptor, SharedPreferences preferences) {
        this.key = "setupStep|" + deviceDescriptor;
        this.preferences = preferences;
    }

    public synchronized boolean shouldTrackStep(int step) {
        if (step <= preferences.getInt(key, Integer.MIN_VALUE)) {
            return false;
        }
        preferences.edit().putInt(key, step).apply();
        return true;
    }
}
