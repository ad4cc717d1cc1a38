package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.UiThreadExecutor;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.Queue;
import java.util.concurrent.Executor;

import app.belnoren.BleReaderController;
import app.belnoren.CachingMobileKeys;
import app.belnoren.MixpanelTracker;
import seos.MigrateTaskFactory;
import app.belnoren.MobileKeysImpl;
import app.belnoren.NetworkMonitor;
import app.belnoren.PreferencesCommandQueue;
import app.belnoren.PreferencesProvider;
import app.belnoren.RemoteDeviceEligibility;
import app.belnoren.SecureElementFactory;
import app.belnoren.TaskExecutor;
import app.belnoren.TaskRunner;
import app.belnoren.Tracker;
import app.belnoren.HttpRequestSpec;

/**
 * Entry point of the Mobile Keys API, represented in Singleton pattern.
 * This class is responsible for creating all instances.
 */
public final class MobileKeysApi implements MobileKeysFactory {

    /**
     * Singleton instance.
     */
    private static volatile MobileKeysApi sInstance;

    private boolean initialized;

    private Context context;

    private final Executor uiThreadExecutor = new UiThreadExecutor();

    private PreferencesProvider deviceHelper;

    private ReaderConnectionController readerConnectionController;

    private ScanConfiguration scanConfiguration;

    private MobileKeys mobileKeys;

    private NetworkMonitor networkStateChecker;

    private ApiConfiguration apiConfiguration;

    private MigrateTaskFactory migrateTaskFactory;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private MobileKeysApi() {
    }

    /**
     * Get Mobile Keys API singleton instance.
     *
     * @return a singleton instance
     */
    public static MobileKeysApi getInstance() {
        // This double-checked locking relies on sInstance being volatile. That keeps other threads
        // from seeing a partly constructed instance.
        if (sInstance == null) {
            synchronized (MobileKeysApi.class) {
                if (sInstance == null) {
                    sInstance = new MobileKeysApi();
                }
            }
        }
        return sInstance;
    }

    /**
     * Check if the current device is eligible for Mobile Keys SDK.
     *
     * @param context a valid context
     * @return the device eligibility
     * @throws DeviceEligibilityException if exception occurs
     */
    public static DeviceEligibility checkEligibility(Context context)
            throws DeviceEligibilityException {
        return RemoteDeviceEligibility.fromContext(context);
    }

    /**
     * Retrieve the default eligibility based on the current SDK.
     *
     * @param context a valid context
     * @return default device eligibility
     */
    public static DeviceEligibility defaultEligibility(Context context) {
        return RemoteDeviceEligibility.fromDefaults(context);
    }


    /**
     * Check whether the Mobile Keys SDK has been initialized or not.
     *
     * @return true if initialized, otherwise false
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialize the Mobile Keys API with the specified context and configuration.
     *
     * @param context          a valid context
     * @param apiConfiguration a valid API configuration
     * @param scanConfiguration a valid BLE scan configuration
     */
    public void initialize(Context context,
                           ApiConfiguration apiConfiguration,
                           ScanConfiguration scanConfiguration) {
        // initialize runs once; a second call throws IllegalStateException. Only the application
        // context is kept, so the singleton does not hold on to the caller's possibly short-lived
        // context.
        assertNotInitialized();
        deviceHelper = new PreferencesProvider(context);
        this.context = context.getApplicationContext();
        this.scanConfiguration = scanConfiguration;
        this.apiConfiguration = apiConfiguration;
        this.networkStateChecker = new NetworkMonitor(context);
        // This is set last, so if an earlier step throws, the API stays uninitialized and
        // initialize can be called again.
        this.initialized = true;
    }

    /**
     * Get Reader Connection Controller singleton instance.
     *
     * @return ReaderConnectionController
     */
    public synchronized ReaderConnectionController getReaderConnectionController() {
        // The controller is created lazily on the first call and reused afterwards. The method is
        // synchronized so concurrent callers get the same instance.
        assertInitialized();
        if (null == readerConnectionController) {
            readerConnectionController = createReaderConnectionController();
        }
        return readerConnectionController;
    }

    @Override
    public synchronized final MobileKeys getMobileKeys() {
        assertInitialized();

        try {
            // createMobileKeys must come first because it assigns migrateTaskFactory. The
            // migration task runs synchronously on the calling thread, and only on the call that
            // creates mobileKeys.
            if (null == mobileKeys) {
                mobileKeys = createMobileKeys();
                migrateTaskFactory.createTask().run();
            }
            return mobileKeys;
        } catch (ApiException ex) {
            // Assert initialized has already been tested.
            throw new IllegalStateException("Not initialized", ex);
        }
    }

    ReaderConnectionController createReaderConnectionController() {
        assertInitialized();
        return new BleReaderController(context, scanConfiguration);
    }

    Tracker createEventManager() {
        assertInitialized();
        return new MixpanelTracker(context,
            deviceHelper,
            networkStateChecker,
            apiConfiguration.applicationId());
    }

    Queue<HttpRequestSpec> createSeosTsmCommunicationQueue() {
        assertInitialized();
        return new PreferencesCommandQueue(context);
    }

    SecureElement createSecureElement() {
        assertInitialized();
        return new SecureElementFactory(context).createSecureElement();
    }

    TaskExecutor createAsyncTaskRunner() {
        return new TaskRunner(uiThreadExecutor);
    }

    /**
     * Goes through the synchronized isInitialized to read the flag.
     */
    private void assertInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("Mobile Keys SDK not initialized");
        }
    }

    private void assertNotInitialized() {
        if (isInitialized()) {
            throw new IllegalStateException("Mobile Keys SDK already initialized");
        }
    }

    /**
     * migrateTaskFactory is assigned before MobileKeysImpl is built because that object receives
     * it. The caller then runs a task from the same factory.
     */
    private MobileKeys createMobileKeys() {
        assertInitialized();
        migrateTaskFactory = new MigrateTaskFactory(context);
        SecureElement secureElement = createSecureElement();
        MobileKeysImpl mobileKey = new MobileKeysImpl(secureElement.createApplet(),
                createAsyncTaskRunner(),
                apiConfiguration,
                createSeosTsmCommunicationQueue(),
                createEventManager(),
                deviceHelper,
                networkStateChecker,
                migrateTaskFactory);
        // The caching wrapper is what callers get. It is registered with both the secure element
        // connection and deviceHelper, so it receives notifications from each.
        CachingMobileKeys cachingMobileKeys =
                new CachingMobileKeys(mobileKey, mobileKey, deviceHelper, uiThreadExecutor);
        secureElement.getConnection().registerListener(cachingMobileKeys);
        deviceHelper.register(cachingMobileKeys);

        return cachingMobileKeys;
    }
}
