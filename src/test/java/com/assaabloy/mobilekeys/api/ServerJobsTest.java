/*
 * Runs the SDK's server jobs against the local key server that SdkHost starts before each test and
 * stops after it. Each test checks two things: what the job sent, through the server's request
 * log, and how it ended, through the error code a SdkHost.Callback hands back. Eligibility,
 * endpoint setup and update, secure element readback and event throttling are driven either from
 * the public API or from an internal class built directly. Where a job reaches the secure element,
 * the expected end is a failure there, so the tests assert only where and how it stopped.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.SdkVersion;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.belnoren.BaseEvent;
import app.belnoren.Event;
import app.belnoren.LoggingTracker;
import app.belnoren.MobileKeysImpl;
import app.belnoren.NetworkMonitor;
import app.belnoren.PreferencesProvider;
import app.belnoren.SecureElementService;
import app.belnoren.TaskBatchFactory;
import app.belnoren.TaskRunner;
import app.belnoren.ThrottleManager;
import server.KeyServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private KeyServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // Also points the SDK's server URL property at this server, so every test below talks to
        // it until it is stopped.
        server = SdkHost.startServer();
        // Declares the device BLE-capable, so any check on this feature sees it present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void stopServer() {
        // Runs after every test, including those that already stopped the server mid-test to make
        // it unreachable.
        server.stop();
    }

    @Test
    public void eligibilityComesFromTheServerAndARefusedModelGetsNothing() throws Exception {
        // Against an unchanged server, every opening type is expected to be verified.
        DeviceEligibility eligible = MobileKeysApi.checkEligibility(RuntimeEnvironment.getApplication());
        assertEquals(EnumSet.allOf(OpeningType.class), eligible.verifiedBleOpeningTypes());
        assertTrue(eligible.supportsTwistAndGo());

        // From here on, the server refuses this Robolectric device's model.
        server.refuseModel(Build.MODEL);
        DeviceEligibility refused = MobileKeysApi.checkEligibility(RuntimeEnvironment.getApplication());
        assertTrue(refused.verifiedBleOpeningTypes().isEmpty());
        assertFalse(refused.supportsSeamless());
        // The first request the server logged is the eligibility lookup: a GET of
        // manufacturer/model/release/API version/ for this device. subList(0, 1) ignores whatever
        // came after it.
        assertEquals(List.of("GET " + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/"
                + SdkVersion.getApiVersion() + "/"), server.requests().subList(0, 1));

        server.stop();
        // With the server gone, defaultEligibility still reports BLE as verified.
        assertTrue(MobileKeysApi.defaultEligibility(RuntimeEnvironment.getApplication()).bleVerified());
    }

    @Test
    public void setupSendsTheCodeAndRunsTheServersCommandUpToTheSecureElement() throws Exception {
        MobileKeys mobileKeys = SdkHost.initializedApi().getMobileKeys();
        SdkHost.Callback callback = new SdkHost.Callback();
        // InvitationCode(2).formatEncoded() gives a well-formed code, unlike the malformed one in
        // the refusal test, so the job goes on to the server.
        mobileKeys.endpointSetup(callback, new InvitationCode(2).formatEncoded());

        // await() idles the main looper until the callback reports. A ClassCastException here
        // would mean the job reported completion instead of a failure.
        MobileKeysException failure = (MobileKeysException) callback.await();
        assertEquals(MobileKeysApiErrorCode.DEVICE_SETUP_FAILED, failure.getErrorCode());
        MobileKeysTest.assertStoppedAtEntryPoint(failure);
        // The code did reach the server's setup endpoint before the job ended.
        assertTrue(server.requests().contains("POST v1/setup"));
    }

    @Test
    public void anUpdateRunsUpToTheSecureElementForTheEndpoint() throws Exception {
        SdkHost.Callback callback = new SdkHost.Callback();
        SdkHost.initializedApi().getMobileKeys().endpointUpdate(callback);

        MobileKeysException failure = (MobileKeysException) callback.await();
        // An update that reaches the secure element ends with INTERNAL_ERROR, not
        // DEVICE_SETUP_FAILED.
        assertEquals(MobileKeysApiErrorCode.INTERNAL_ERROR, failure.getErrorCode());
        MobileKeysTest.assertStoppedAtEntryPoint(failure);
    }

    @Test
    public void anUpdateWhileOfflineFailsAsUnreachableAndSendsNothing() throws Exception {
        // Clearing the active network makes the connectivity service report the device offline
        // before the API is even initialized.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SdkHost.Callback callback = new SdkHost.Callback();
        SdkHost.initializedApi().getMobileKeys().endpointUpdate(callback);

        assertEquals(MobileKeysApiErrorCode.SERVER_UNREACHABLE, ((MobileKeysException) callback.await()).getErrorCode());
        // allMatch is also true on an empty log. So this accepts no traffic at all, or only
        // event-name lookups, but never an update request.
        assertTrue(server.requests().stream().allMatch(request -> request.startsWith("GET event-names/")));
    }

    @Test
    public void setupRefusesABadCodeAtOnceAndAnUnreachableServer() throws Exception {
        MobileKeys mobileKeys = SdkHost.initializedApi().getMobileKeys();
        SdkHost.Callback malformed = new SdkHost.Callback();
        // A code in the wrong shape fails with INVALID_INVITATION_CODE, and nothing is posted to
        // v1/setup.
        mobileKeys.endpointSetup(malformed, "ABCD-EFGH-IJKL");
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, ((MobileKeysException) malformed.await()).getErrorCode());
        assertFalse(server.requests().contains("POST v1/setup"));

        // The SDK's URL property still names this server's port, so the next setup finds nothing
        // listening there.
        server.stop();
        SdkHost.Callback unreachable = new SdkHost.Callback();
        mobileKeys.endpointSetup(unreachable, new InvitationCode(2).formatEncoded());
        assertEquals(MobileKeysApiErrorCode.SERVER_UNREACHABLE, ((MobileKeysException) unreachable.await()).getErrorCode());
    }

    @Test
    public void readbackOpensTheAdminSessionOfTheSecureElement() throws Exception {
        // Capacity one: a second openSession call would make add throw inside the proxy rather
        // than go unnoticed.
        ArrayBlockingQueue<Object> opened = new ArrayBlockingQueue<>(1);
        // A dynamic proxy plays the secure element service. It records the argument of
        // openSession, then fails that call with SECURE_ELEMENT_ERROR so the readback ends there.
        // Every other method returns null.
        SecureElementService secureElement = (SecureElementService) Proxy.newProxyInstance(SecureElementService.class.getClassLoader(),
                new Class<?>[]{SecureElementService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openSession")) {
                        opened.add(args[0]);
                        throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR);
                    }
                    return null;
                });
        // MobileKeysImpl is built by hand around that proxy. Its TaskRunner is given
        // Runnable::run, which runs each task directly in the thread that hands it over.
        MobileKeysImpl mobileKeys = new MobileKeysImpl(secureElement, new TaskRunner(Runnable::run),
                new ApiConfiguration.Builder().setApplicationId("host-app").setApplicationDescription("1.0").build(),
                new ArrayBlockingQueue<>(1), new LoggingTracker(), new PreferencesProvider(RuntimeEnvironment.getApplication()),
                new NetworkMonitor(RuntimeEnvironment.getApplication()), new TaskBatchFactory());

        mobileKeys.scheduleReadback();

        // The session opened must use the admin session parameters. poll waits up to five seconds
        // and yields null, failing the assert, if openSession was never called.
        assertEquals(MobileKeys.ADMIN_SESSION_PARAMS, opened.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void eventsTheServerLeavesOutAreNotTracked() throws Exception {
        // The server leaves the UNLOCK label out of the event names it returns.
        server.muteEvent(Event.EventType.UNLOCK.getLabel());
        // The manager may learn the server's list only after construction. So the loop below polls
        // up to 200 times with 10 ms sleeps, about two seconds, until UNLOCK stops being allowed.
        ThrottleManager throttle = new ThrottleManager(RuntimeEnvironment.getApplication(), "host-app");
        Event unlock = new BaseEvent(Event.EventType.UNLOCK);
        for (int i = 0; i < 200 && throttle.isEventAllowed(unlock); i++) {
            Thread.sleep(10);
        }
        assertFalse(throttle.isEventAllowed(unlock));
        // A label the server still lists stays allowed, so only the muted event is dropped.
        assertTrue(throttle.isEventAllowed(new BaseEvent(Event.EventType.KEY_ISSUED)));
    }

    @Test
    public void anEmptyAnswerForTheEventNamesKeepsTheEventsInUse() throws Exception {
        // Port 0 lets the system pick a free loopback port; a backlog of 0 takes the system
        // default.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no body at all, which is the empty answer under
            // test.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Robolectric's AsyncTask executor is replaced by one that runs each task inline on the
        // calling thread. Any AsyncTask work started during construction therefore completes
        // before the assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // The third argument points the manager at the empty server instead of the SDK's URL
            // property.
            ThrottleManager throttle = new ThrottleManager(RuntimeEnvironment.getApplication(), "host-app",
                    "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            // An empty answer must not mute anything, so UNLOCK stays allowed.
            assertTrue(throttle.isEventAllowed(new BaseEvent(Event.EventType.UNLOCK)));
        } finally {
            // Stops with no delay, and runs even when the assertion fails.
            empty.stop(0);
        }
    }
}
