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

import java.util.Arrays;
import java.util.List;
import java.util.Queue;

/**
 * The SDK's MobileKeys: the secure element jobs run in sessions on the calling thread, the server
 * jobs as tasks of the task executor, which reports to the callback.
 */
public class MobileKeysImpl implements MobileKeys, Provider {
    private final SecureElementService secureElement;
    private final TaskExecutor taskExecutor;
    private final ApiConfiguration configuration;
    private final Queue<HttpRequestSpec> commandQueue;
    private final Tracker tracker;
    private final Preferences preferences;
    private final TaskBatchFactory taskBatchFactory;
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
        this.readbackScheduler = new ReadbackScheduler(taskExecutor, network, secureElement, configuration, preferences);
    }

    @Override
    public void applicationStartup(MobileKeysCallback callback, ApplicationProperty... props) {
        synchronize(callback, props);
    }

    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        synchronize(callback);
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... props) {
        Environment environment;
        try {
            environment = Environment.fromCode(InvitationCode.environmentFromCode(invitationCode));
        } catch (RuntimeException e) {
            environment = null;
        }
        if (!InvitationCode.validateCodeFormat(invitationCode) || environment == null) {
            fail(callback, new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE, "Invalid invitation code: " + invitationCode));
            return;
        }
        execute(callback, new EndpointSetupTask(new UrlConnectionHttpClient(), environment, invitationCode, secureElement,
                callback, tracker, preferences, configuration, props));
    }

    /**
     * The command round with the server: migration, properties, then the server's commands.
     */
    private void synchronize(final MobileKeysCallback callback, final ApplicationProperty... props) {
        execute(callback, () -> {
            EndpointInfo endpointInfo;
            try {
                endpointInfo = getEndpointInfo();
            } catch (MobileKeysException e) {
                return new MobileKeysCallbackHandler(callback, new ApiException(InternalErrorCode.ENDPOINT_NOT_SETUP, e));
            }
            SetupContext context = new SetupContext(endpointInfo, preferences, configuration, secureElement);
            HttpClient httpClient = new UrlConnectionHttpClient();
            return new CombinedTask(Arrays.asList(
                    taskBatchFactory.createBatch(callback, httpClient, context, preferences, commandQueue, Arrays.asList(props)),
                    new PropertyUpdater(httpClient, callback, context, props),
                    new SeosCommandRequest(httpClient, endpointInfo, secureElement, callback, preferences, tracker))).execute();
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
        return getEndpointInfo().isPersonalized();
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        Session session = openSession(ADMIN_SESSION_PARAMS);
        try {
            return new EndpointInfoLoader(session, configuration.applicationDescription(), preferences).loadEndpointInfo();
        } catch (ApiException e) {
            throw toMobileKeysException(e);
        } finally {
            session.close();
        }
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        Session session = openSession(ADMIN_SESSION_PARAMS);
        try {
            return new KeyLister(session).listKeys();
        } catch (ApiException e) {
            throw toMobileKeysException(e);
        } finally {
            session.close();
        }
    }

    @Override
    public Session openSeosAccessApiSession(SessionParameters parameters) throws MobileKeysException, SessionException {
        try {
            return secureElement.openSession(parameters);
        } catch (ApiException e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            return secureElement.openReaderSession(secureElement.getAid(), false);
        } catch (Exception e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public void scheduleReadback() {
        readbackScheduler.scheduleExtra();
    }

    @Override
    public String generateOtp(MobileKey key) throws MobileKeysException {
        try {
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
        Session session = openSession(new SessionParameters.Builder()
                .setSelection(Select.extendedSelectAdf(oid))
                .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                .build());
        try {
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
    private static MobileKeysException toMobileKeysException(Exception e) {
        if (e instanceof ApiException) {
            return new MobileKeysException(((ApiException) e).getErrorCode(), e, ((ApiException) e).getErrorStatus());
        }
        return new MobileKeysException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
    }
}
