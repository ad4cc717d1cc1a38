package com.assaabloy.mobilekeys.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import app.belnoren.Environment;
import server.KeyServerStandIn;

/**
 * Plays the app for the tests: a fresh SDK pointed at a key server stand-in on this machine.
 */
public final class SdkHost {
    static {
        // Until a test starts a server, the SDK's servers are a closed port of this machine.
        System.setProperty(Environment.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
    }

    private SdkHost() {
    }

    public static KeyServerStandIn startServer() throws Exception {
        KeyServerStandIn server = new KeyServerStandIn(0);
        server.start();
        System.setProperty(Environment.SERVER_URL_PROPERTY, server.url());
        return server;
    }

    /**
     * The singleton as a new process would see it.
     */
    public static MobileKeysApi freshApi() throws Exception {
        Field instance = MobileKeysApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MobileKeysApi.getInstance();
    }

    public static MobileKeysApi initializedApi() throws Exception {
        MobileKeysApi api = freshApi();
        api.initialize(RuntimeEnvironment.getApplication(),
                new ApiConfiguration.Builder().setApplicationId("host-app").setApplicationDescription("Host app 1.0").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[0], 1).build());
        return api;
    }

    /**
     * Records how a job ended; await() runs the main looper until it has.
     */
    public static class Callback implements MobileKeysCallback {
        private final BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(4);

        @Override
        public void handleMobileKeysTransactionCompleted() {
            report("completed");
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
            report(exception);
        }

        public void report(Object result) {
            outcome.add(result);
        }

        public Object await() throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object result = outcome.poll(20, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            throw new AssertionError("The job did not report");
        }
    }
}
