/*
 * Contract for checking network availability and notifying a registered TaskListener.
 */
package app.belnoren;

public interface NetworkListener {
	boolean isNetworkAvailable();

	void register(TaskListener listener);

	void unregister();
}
