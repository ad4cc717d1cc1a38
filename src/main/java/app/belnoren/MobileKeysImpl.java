/*
 * Implements MobileKeys on top of a secure element service, a blocking task executor and stored
 * preferences. Local calls open a secure element session, do one job, close the session in a
 * finally block and turn failures into a MobileKeysException through toApiException. Server calls
 * build a Task and pass it to execute, which reports a refused job straight to the callback.
 * synchronize assembles the command round as a CombinedTask and adds a startup step when asked.
 * The ReadbackScheduler made in the constructor uses the same executor, network listener, secure
 * element, configuration and preferences as the rest of the class.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

/**
 * The SDK's MobileKeys: the secure element jobs run in sessions on the calling thread, the server
 * jobs as tasks of the task executor, which reports to the callback.
 */
public class MobileKeysImpl implements MobileKeys, TrackerProvider {
    private final SecureElementService secureElement;
    private final TaskExecutor taskExecutor;
    private final ApiConfiguration configuration;
    private final Queue<HttpRequestSpec> commandQueue;
    private final Tracker tracker;
    private final Preferences preferences;
    private final TaskBatchFactory taskBatchFactory;
    private final NetworkListener network;
    private final ReadbackScheduler readbackScheduler;

    public MobileKeysImpl(SecureElementService secureElement, TaskExecutor taskExecutor, ApiConfiguration configuration,
                          Queue<HttpRequestSpec> commandQueue, Tracker tracker, Preferences preferences,
                          NetworkListener network, TaskBatchFactory taskBatchFactory) {
        this.secureElement = secureElement;
        this.taskExecutor = taskExecutor;
        this.configuration = configuration;
        this.commandQueue = commandQueue;
        this.tracker = tracker;
        this.preferences = preferences;
        this.taskBatchFactory = taskBatchFactory;
        this.network = network;
        this.readbackScheduler = new ReadbackScheduler(taskExecutor, network, secureElement, configuration, preferences);
    }

    @Override
    public void applicationStartup(MobileKeysCallback callback, ApplicationProperty... props) {
        synchronize(callback, true, props);
    }

    /**
     * Checks connectivity first: offline, the update fails as a failed server connection and
     * sends nothing.
     */
    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        if (!network.isNetworkAvailable()) {
            fail(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, "No network connection"));
            return;
        }
        synchronize(callback, false);
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... props) {
        Environment environment;
        try {
            // Dashes are removed before the environment is read, so "ABCD-EFGH" is read as
            // "ABCDEFGH". Any RuntimeException while parsing becomes a null environment, which the
            // check below reports as an unknown invitation code.
            environment = Environment.fromCode(InvitationCode.environmentFromCode(invitationCode.replace("-", "")));
        } catch (RuntimeException e) {
            environment = null;
        }
        if (!InvitationCode.validateCodeFormat(invitationCode) || environment == null) {
            fail(callback, new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE, "Invalid invitation code: " + invitationCode));
            return;
        }
        // Setup gets its own HTTP client and the invitation code as given, dashes included.
        execute(callback, new EndpointSetupTask(new UrlConnectionHttpClient(), environment, invitationCode, secureElement,
                callback, tracker, preferences, configuration, props));
    }

    /**
     * The command round with the server: migration, properties, then the server's commands. An
     * endpoint that is not set up is refused before any request. At startup the round is followed
     * by the startup event, the key count for the tracker and an immediate readback.
     */
    private void synchronize(final MobileKeysCallback callback, final boolean startup, final ApplicationProperty... props) {
        // The body runs inside the executor, so the endpoint info is read when the job runs, not
        // when synchronize is called. A failure to read it reaches the callback as a returned
        // handler rather than being thrown.
        execute(callback, () -> {
            EndpointInfo endpointInfo;
            try {
                endpointInfo = loadEndpointInfo();
            } catch (Exception e) {
                return new MobileKeysCallbackHandler(callback, toApiException(e));
            }
            if (!endpointInfo.isPersonalized()) {
                return new MobileKeysCallbackHandler(callback, new ApiException(InternalErrorCode.ENDPOINT_NOT_SETUP));
            }
            SetupContext context = new SetupContext(endpointInfo, preferences, configuration, secureElement);
            HttpClient httpClient = new UrlConnectionHttpClient();
            // An ArrayList copy is needed because Arrays.asList is fixed-size and the startup step
            // is appended below. All three steps share one HTTP client and one SetupContext.
            List<Task> tasks = new ArrayList<>(Arrays.asList(
                    taskBatchFactory.createBatch(callback, httpClient, context, preferences, commandQueue, Arrays.asList(props)),
                    new PropertyUpdater(httpClient, callback, context, props),
                    new SeosCommandRequest(httpClient, endpointInfo, secureElement, callback, preferences, tracker)));
            if (startup) {
                // The keys are read in a fresh session. If that read fails, the error handler is
                // returned and no readback is scheduled; for example, a SessionException arrives
                // as SECURE_ELEMENT_ERROR.
                tasks.add(() -> {
                    try {
                        int keyCount = loadKeys().size();
                        tracker.trackEvent(new StartedEvent(keyCount));
                        tracker.setPersonProperty(endpointInfo.getServer(), keyCount);
                    } catch (Exception e) {
                        return new MobileKeysCallbackHandler(callback, toApiException(e));
                    }
                    readbackScheduler.scheduleImmediately();
                    return new MobileKeysCallbackHandler(callback);
                });
            }
            // The whole round runs within this one task, so it holds the executor until the
            // CombinedTask finishes, and the CombinedTask's result becomes this task's result.
            return new CombinedTask(tasks).execute();
        });
    }

    /**
     * Only one server job runs at a time; the callback hears SDK_BUSY while another runs.
     */
    private void execute(MobileKeysCallback callback, Task task) {
        try {
            taskExecutor.executeBlocking(task);
        } catch (ApiException e) {
            fail(callback, e);
        }
    }

    /**
     * A job refused before it starts is reported at once, on the caller's thread.
     */
    private void fail(MobileKeysCallback callback, ApiException e) {
        new MobileKeysCallbackHandler(callback, e).execute();
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        // Each call opens and closes its own session through getEndpointInfo, so any failure
        // arrives as a MobileKeysException.
        return getEndpointInfo().isPersonalized();
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        try {
            return loadEndpointInfo();
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return loadKeys();
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    private EndpointInfo loadEndpointInfo() throws SessionException {
        // The session is opened before the try, so a failed open leaves nothing to close. The
        // finally block closes the session on success and on failure alike.
        Session session = secureElement.openSession(ADMIN_SESSION_PARAMS);
        try {
            return new EndpointInfoLoader(session, configuration.applicationDescription(), preferences).loadEndpointInfo();
        } finally {
            session.close();
        }
    }

    private List<MobileKey> loadKeys() throws SessionException {
        Session session = secureElement.openSession(ADMIN_SESSION_PARAMS);
        try {
            // Uses the same open-then-finally pattern as loadEndpointInfo; the list is built
            // before the session closes.
            return new KeyLister(session).listKeys();
        } finally {
            session.close();
        }
    }

    @Override
    public Session openSeosAccessApiSession(SessionParameters parameters) throws MobileKeysException, SessionException {
        try {
            // Only ApiException is converted here; a SessionException passes out as declared. The
            // caller owns the returned session and must close it.
            return secureElement.openSession(parameters);
        } catch (ApiException e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            // The reader session targets the secure element's own AID.
            return secureElement.openReaderSession(secureElement.getAid(), false);
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public void scheduleReadback() {
        // Asks for an extra readback, separate from the immediate one that startup schedules.
        readbackScheduler.scheduleExtra();
    }

    @Override
    public String generateOtp(MobileKey key) throws MobileKeysException {
        try {
            // A new reader is made for the given key on each call. Any failure, including a
            // SessionException, comes out as a MobileKeysException.
            return new SeosOtpReader(secureElement, key).generateOtp();
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public long getOtpCounter(MobileKey key) throws MobileKeysException {
        try {
            return new SeosOtpReader(secureElement, key).readOtpCounter();
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public void activateKey(MobileKey mobileKey) throws MobileKeysException {
        setKeyActive(mobileKey, true);
    }

    @Override
    public void deactivateKey(MobileKey key) throws MobileKeysException {
        setKeyActive(key, false);
    }

    /**
     * Selects the key's ADF, disabled ones too, and writes its OID under the tag of the state
     * asked for.
     */
    private void setKeyActive(MobileKey key, boolean active) throws MobileKeysException {
        Oid oid = key.getIdentifier().oid();
        // openSession converts its own failures, so the try below only starts once a session
        // exists.
        Session session = openSession(new SessionParameters.Builder()
                .setSelection(Select.extendedSelectAdf(oid))
                .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                .build());
        try {
            // The written Oid keeps the key's seosData and carries the requested active flag. The
            // label names the operation for the result checker.
            CommandResultChecker.checkResult(session.execute(Commands.putSeosObject(new Oid(oid.seosData(), active))),
                    active ? "Activate key" : "Deactivate key");
        } catch (ApiException e) {
            throw toMobileKeysException(e);
        } finally {
            session.close();
        }
    }

    /**
     * Listeners are kept by the caching MobileKeys that wraps this one.
     */
    @Override
    public void addListener(MobileKeysListener listener) {
        throw new UnsupportedOperationException("Listeners are kept by CachingMobileKeys");
    }

    @Override
    public void removeListener(MobileKeysListener listener) {
        throw new UnsupportedOperationException("Listeners are kept by CachingMobileKeys");
    }

    @Override
    public Tracker get() {
        // Returns the tracker given to the constructor, the same one passed to the setup and
        // command tasks.
        return tracker;
    }

    private Session openSession(SessionParameters parameters) throws MobileKeysException {
        try {
            return secureElement.openSession(parameters);
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    /**
     * An ApiException keeps its code and status word; any other failure of the secure element is
     * a SECURE_ELEMENT_ERROR with the failure as cause.
     */
    private static ApiException toApiException(Exception e) {
        return e instanceof ApiException ? (ApiException) e : new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
    }

    private static MobileKeysException toMobileKeysException(Exception e) {
        ApiException apiException = toApiException(e);
        // The original exception becomes the cause, not the wrapping ApiException, while the code
        // and status come from the ApiException. For example, a SessionException gives
        // SECURE_ELEMENT_ERROR with the SessionException as cause.
        return new MobileKeysException(apiException.getErrorCode(), e, apiException.getErrorStatus());
    }
}
