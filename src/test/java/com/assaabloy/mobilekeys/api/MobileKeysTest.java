/*
 * Tests the MobileKeys API under Robolectric against a local key server that SdkHost starts before
 * each test and stops after it. The tests cover secure element jobs that fail down to the same
 * NoSuchMethodException naming EntryPoint, initializing only once, refusing a second server job as
 * busy, a task runner that survives a throwing task, a retrying task with no retries, and
 * CachingMobileKeys telling listeners about key list changes.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.belnoren.CachingMobileKeys;
import app.belnoren.Environment;
import app.belnoren.FlagState;
import app.belnoren.RetryingTask;
import app.belnoren.RetryConfig;
import app.belnoren.TaskRunner;
import app.belnoren.PreferencesProvider;
import server.KeyServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MobileKeysTest {
    private KeyServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = SdkHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The job's failure, and behind it the hidden EntryPoint name that stops the secure element.
     */
    private static void assertStopsAtSecureElement(ThrowingRunnable job) {
        MobileKeysException e = assertThrows(MobileKeysException.class, job);
        assertStoppedAtEntryPoint(e);
    }

    /**
     * Follows getCause to the innermost throwable, then requires a NoSuchMethodException whose
     * message starts with app.belnoren.EntryPoint. The assertion messages show that cause.
     */
    static void assertStoppedAtEntryPoint(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause.toString(), cause instanceof NoSuchMethodException);
        assertTrue(cause.getMessage(), cause.getMessage().startsWith("app.belnoren.EntryPoint"));
    }

    @Test
    public void eachSecureElementJobRunsUpToTheHiddenEntryPointName() throws Exception {
        // initializedApi must return CachingMobileKeys, the wrapper whose listener behavior is
        // tested below.
        MobileKeys mobileKeys = SdkHost.initializedApi().getMobileKeys();
        assertTrue(mobileKeys instanceof CachingMobileKeys);

        // The key is built from an OID and from metadata read out of a TLV. Two keys made from the
        // same bytes collapse to one entry in a HashSet, so MobileKey equality goes by content.
        MobileKey key = new MobileKey(new Oid(HexUtils.toBytes("2B0601040183C5100102")),
                (Metadata) new SeosInputStream(HexUtils.toBytes("FF42 03 800141")).readObject());
        assertEquals(1, new HashSet<>(List.of(key, new MobileKey(new Oid(HexUtils.toBytes("2B0601040183C5100102")),
                (Metadata) new SeosInputStream(HexUtils.toBytes("FF42 03 800141")).readObject()))).size());
        // Each of these calls reaches the secure element and surfaces as MobileKeysException. The
        // two session openers below may throw other types, so only their root cause is checked.
        assertStopsAtSecureElement(mobileKeys::isEndpointSetupComplete);
        assertStopsAtSecureElement(mobileKeys::getEndpointInfo);
        assertStopsAtSecureElement(mobileKeys::listMobileKeys);
        assertStopsAtSecureElement(() -> mobileKeys.generateOtp(key));
        assertStopsAtSecureElement(() -> mobileKeys.getOtpCounter(key));
        assertStopsAtSecureElement(() -> mobileKeys.activateKey(key));
        assertStopsAtSecureElement(() -> mobileKeys.deactivateKey(key));
        assertStoppedAtEntryPoint(assertThrows(Exception.class, () -> mobileKeys.openSeosAccessApiSession(MobileKeys.ADMIN_SESSION_PARAMS)));
        assertStoppedAtEntryPoint(assertThrows(Exception.class, mobileKeys::openReaderSession));
    }

    @Test
    public void theSdkMustBeInitializedOnce() throws Exception {
        // Before initialize, getMobileKeys throws IllegalStateException, and after it a second
        // initialize throws too.
        MobileKeysApi api = SdkHost.freshApi();
        assertThrows(IllegalStateException.class, api::getMobileKeys);
        SdkHost.initializedApi();
        assertThrows(IllegalStateException.class, () -> MobileKeysApi.getInstance().initialize(RuntimeEnvironment.getApplication(), null, null));
    }

    @Test
    public void aServerJobWhileAnotherRunsIsRefusedAsBusy() throws Exception {
        MobileKeys mobileKeys = SdkHost.initializedApi().getMobileKeys();
        // A loopback server socket with backlog 1 that never answers keeps the setup job waiting
        // on its connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(Environment.SERVER_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            SdkHost.Callback setup = new SdkHost.Callback();
            SdkHost.Callback update = new SdkHost.Callback();
            // Setup connects and hangs on the silent socket. The update started while setup runs
            // is refused at once with SDK_BUSY.
            mobileKeys.endpointSetup(setup, new InvitationCode(2).formatEncoded());
            try (Socket held = silent.accept()) {
                mobileKeys.endpointUpdate(update);
                assertEquals(MobileKeysApiErrorCode.SDK_BUSY, ((MobileKeysException) update.await()).getErrorCode());
                // Closing the listening socket and then the held connection lets setup end with
                // SERVER_UNREACHABLE.
                silent.close();
            }
            assertEquals(MobileKeysApiErrorCode.SERVER_UNREACHABLE, ((MobileKeysException) setup.await()).getErrorCode());
        }
    }

    @Test
    public void theTaskRunnerRunsTheNextTaskAfterOneThatThrew() throws Exception {
        // With Runnable::run as the executor, tasks run on the calling thread.
        TaskRunner runner = new TaskRunner(Runnable::run);
        runner.executeBlocking(() -> {
            throw new IllegalStateException("task failed");
        });
        // Polls for about a second at most until the runner stops being busy after the task that
        // threw.
        for (int i = 0; i < 100 && runner.isBusy(); i++) {
            Thread.sleep(10);
        }
        List<String> ran = new ArrayList<>();
        // The second task records that it ran, so an entry proves the runner took new work after
        // the failure.
        runner.executeBlocking(() -> new FlagState(true) {
            @Override
            public void execute() {
                ran.add("next");
            }
        });
        for (int i = 0; i < 100 && ran.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("next"), ran);
    }

    @Test
    public void aBackoffTaskThatNeverSucceedsEndsAfterItsRetries() throws Exception {
        // The task always yields NO_RESULT and has zero retries, so one attempt ends it and get
        // returns NO_RESULT within the second.
        RetryingTask task = new RetryingTask(Executors.newSingleThreadScheduledExecutor(), () -> RetryingTask.NO_RESULT,
                new RetryConfig.Builder().setRetries(0).build());
        task.run();
        assertSame(RetryingTask.NO_RESULT, task.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void listenersHearKeyChangesUntilRemoved() {
        // The list starts with one null key. The proxy returns a copy of the list from
        // listMobileKeys and reports setup as complete.
        List<MobileKey> keys = new ArrayList<>(Collections.singletonList(null));
        MobileKeys delegate = (MobileKeys) Proxy.newProxyInstance(MobileKeys.class.getClassLoader(), new Class<?>[]{MobileKeys.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isEndpointSetupComplete":
                            return true;
                        case "listMobileKeys":
                            return new ArrayList<>(keys);
                        default:
                            return null;
                    }
                });
        CachingMobileKeys caching = new CachingMobileKeys(delegate, null,
                new PreferencesProvider(RuntimeEnvironment.getApplication()), Runnable::run);
        List<Integer> heard = new ArrayList<>();
        MobileKeysListener listener = heard::add;
        caching.addListener(listener);

        // The first change sends the value 2 to the listener. A second change with the same key
        // list sends nothing more.
        caching.onSecureElementChange();
        assertEquals(List.of(2), heard);
        caching.onSecureElementChange();
        assertEquals(List.of(2), heard);

        // After removal the list grows to two entries, yet the listener hears nothing.
        caching.removeListener(listener);
        keys.add(null);
        caching.onSecureElementChange();
        assertEquals(List.of(2), heard);
        ShadowLooper.idleMainLooper();
    }
}
