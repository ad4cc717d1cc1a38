/*
 * Implements NetworkListener on Android by querying ConnectivityManager and listening for
 * connectivity-change broadcasts. register() subscribes this receiver on the stored context and
 * keeps the listener. Each broadcast then calls the listener's onFinished() only when a network is
 * both available and connected. unregister() unsubscribes the receiver, so it needs a prior
 * register() on the same context.
 */
package app.belnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkMonitor extends BroadcastReceiver implements NetworkListener {

	private static final Logger logger = LoggerFactory.getLogger(NetworkMonitor.class);

	private TaskListener listener;

	private final Context context;

	public NetworkMonitor(Context context) {
		this.context = context;
	}

	@Override
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// With no active network the result is false; otherwise both availability and connection
		// are required.
		return info == null?false:info.isAvailable() && info.isConnected();
	}

	@Override
	public void register(TaskListener listener) {
		logger.debug("register: {}", listener.getClass().getSimpleName());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.context.registerReceiver(this, filter);
		this.listener = listener;
	}

	@Override
	public void unregister() {
		logger.debug("unregister");
		this.context.unregisterReceiver(this);
		this.listener = null;
	}

	public void onReceive(Context context, Intent intent) {
		// The null check ignores broadcasts that arrive after unregister(). Losing connectivity
		// triggers no callback, only gaining it.
		if (this.listener != null && this.isNetworkAvailable()) {
			logger.debug("Network became available");
			this.listener.onFinished();
		}
	}
}
