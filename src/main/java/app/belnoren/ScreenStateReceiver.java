/*
 * Forwards screen-on and screen-off broadcasts to a Listener. register and unregister flip the
 * registered flag before calling the Context, so repeated calls do nothing. An
 * IllegalArgumentException from the Context is swallowed while the flag stays changed. onReceive
 * ignores any other action, and createFilter asks for only these two.
 */
package app.belnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenStateReceiver extends BroadcastReceiver {

    private final Listener listener;
    /**
     * The constructor's Context is the one registered and unregistered against; the context passed
     * to onReceive is not used.
     */
    private Context context;
    private boolean registered;

    public ScreenStateReceiver(Listener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            listener.onScreenOn();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            listener.onScreenOff();
        }
    }

    public IntentFilter createFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return intentFilter;
    }

    public void register() {
        if (!registered) {
            registered = true;
            try {
                context.registerReceiver(this, createFilter());
            } catch (IllegalArgumentException iae) {
                // ignored
            }
        }
    }

    public void unregister() {
        if (registered) {
            registered = false;
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException iae) {
                // already unregistered
            }
        }
    }

    public interface Listener {

        void onScreenOn();

        void onScreenOff();

    }

}
