package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

/**
 * Implementation of the {@link MobileKeysFactory} interface.
 * 
 */
public final class MobileKeysFactoryImpl implements MobileKeysFactory {
	private MobileKeys mobileKeys;

	private SecureElementConnection connection;
	private final ApiConfiguration configuration;
	private final Preferences preferences;
	private final NetworkListener networkListener;
	private TaskBatchFactory batchFactory;

	public MobileKeysFactoryImpl(ApiConfiguration configuration, SecureElementConnection connection,
			Preferences preferences, NetworkListener networkListener, TaskBatchFactory batchFactory) {
		this.configuration = configuration;
		this.connection = connection;
		this.preferences = preferences;
		this.networkListener = networkListener;
		this.batchFactory = batchFactory;
	}

	@Override
	public synchronized MobileKeys getMobileKeys() {
		try {
			if(mobileKeys == null) {
				mobileKeys = createMobileKeys();
			}
			return mobileKeys;
		} catch (ApiException e) {
			throw new IllegalStateException(StringDecoder.decodeChars("", (char) 227, (char) 3));
		}
	}

	public MobileKeys createMobileKeys() {
		return new MobileKeysImpl(
				new SeosSecureElement(connection),
				new TaskRunner(Executors.newSingleThreadExecutor()),
				configuration,
				new ArrayBlockingQueue<>(1),
				new LoggingTracker(),
				preferences,
				networkListener,
				batchFactory);
	}
}
