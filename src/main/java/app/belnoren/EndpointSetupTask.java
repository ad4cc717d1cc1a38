/*
 * Sets the endpoint up by looping between the server and the secure element until the server's
 * last command is acknowledged. The constructor builds the request body once and reports the
 * environment. execute posts that body, then treats each response body as the next command: it
 * either waits and polls, or runs the command's APDUs and sends back their answers. Each response
 * goes through checkResponse, which reports it and throws on failure. Any exception ends the loop
 * in failed, which reports it and returns a handler carrying the error to the callback.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets the endpoint up with an invitation code:
 * <ol>
 * <li>{@code POST {server}v1/setup} with {"invitationCode", "properties"};</li>
 * <li>each answer is a setup command (AKE, CDM, POLL, PERSONALIZE). Its APDUs run on the secure
 * element and their answers go back as {@code PUT {server}v1/setup/{setupId}} with a
 * SeosAcknowledgement; POLL asks again with {@code GET {server}v1/setup/{setupId}} after its
 * delay;</li>
 * <li>the acknowledged PERSONALIZE ends the setup.</li>
 * </ol>
 * An unknown invitation code is answered 404.
 */
public class EndpointSetupTask implements Task {
    private final HttpClient httpClient;
    private final String serverUrl;
    private final String invitationCode;
    private final SecureElementService secureElement;
    private final MobileKeysCallback callback;
    private final StatusReporter reporter;
    /**
     * Filled once in the constructor and sent as the JSON body of the first POST only.
     */
    private final Map<String, Object> request = new HashMap<>();

    public EndpointSetupTask(HttpClient httpClient, Environment environment, String invitationCode, SecureElementService secureElement,
                             MobileKeysCallback callback, Tracker tracker, Preferences preferences,
                             ApiConfiguration configuration, ApplicationProperty... properties) {
        this.httpClient = httpClient;
        // Paths are appended to this directly, so the environment URL has to end with a slash.
        this.serverUrl = environment.getUrl();
        this.invitationCode = invitationCode;
        this.secureElement = secureElement;
        this.callback = callback;
        this.reporter = new StatusReporter(tracker);
        reporter.reportEnvironment(environment.getName());
        request.put("invitationCode", invitationCode);
        // Properties are collected at construction, so later preference changes do not reach this
        // request.
        request.put("properties", PropertiesBuilder.buildPropertyMap(null, preferences, configuration, secureElement, properties));
    }

    @Override
    public SyncTask execute() {
        try {
            HttpResponse response = httpClient.request(serverUrl + "v1/setup", new Gson().toJson(request), HttpClient.HttpMethod.POST);
            // A null command marks the initial request, so checkResponse reports it as a status
            // rather than as a command.
            checkResponse(response, null);
            while (true) {
                // Each pass parses the body of the previous response, so the server's answer to a
                // PUT or GET is the next command.
                SetupCommand command = new SetupCommandParser().parseCommand(response.getBody());
                String commandUrl = serverUrl + "v1/setup/" + command.getSetupId();
                if (command instanceof PollForMoreData) {
                    // Blocks the executing thread for the delay the server asked for.
                    Thread.sleep(((PollForMoreData) command).getPollDelayMillis());
                    response = httpClient.requestWithoutBody(commandUrl, HttpClient.HttpMethod.GET);
                } else {
                    // A failed script is still acknowledged, with status FAILED and the collected
                    // responses, instead of ending the task.
                    ApduSequenceResult result = secureElement.runServerScript(ApduScript.fromHexStrings(command.getApdus()));
                    SeosAcknowledgement ack = new SeosAcknowledgement()
                            .withCommandStatus(result.isFailed() ? CommandStatus.FAILED : CommandStatus.OK)
                            .withResponseApdus(result.getApduResultsHex());
                    response = httpClient.request(commandUrl, new Gson().toJson(ack), HttpClient.HttpMethod.PUT);
                }
                checkResponse(response, command);
                // Reached only once checkResponse has accepted the acknowledgement, so a rejected
                // Personalize throws before setup counts as complete.
                if (command instanceof Personalize) {
                    reporter.reportComplete();
                    return new MobileKeysCallbackHandler(callback);
                }
            }
        } catch (HttpException e) {
            // The HTTP failure is wrapped; an ApiException, such as one from checkResponse, keeps
            // its own code below.
            return failed(new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ApiException e) {
            return failed(e);
        } catch (Exception e) {
            // Everything else, including an InterruptedException from the poll delay, becomes
            // DEVICE_SETUP_FAILED.
            return failed(new ApiException(InternalErrorCode.DEVICE_SETUP_FAILED, e));
        }
    }

    /**
     * Reports the answer to the setup request (command null) or to a command, and throws when it
     * failed.
     */
    private void checkResponse(HttpResponse response, SetupCommand command) {
        ApiException error = null;
        // 404 is checked first, so it gets its own code although it is also an unsuccessful
        // status.
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            error = new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE, "Unknown invitation code " + invitationCode);
        } else if (!response.isSuccessful() || !response.hasBody()) {
            // Other statuses map to a code, with DEVICE_SETUP_FAILED as the fallback; a success
            // without a body also fails here, since the loop needs a body to parse.
            error = new ApiException(InternalErrorCode.fromStatusCode(response.getStatusCode(), InternalErrorCode.DEVICE_SETUP_FAILED),
                    "Setup failed with status code " + response.getStatusCode() + ", body: " + response.getBody());
        }
        // Reports before throwing, so failed answers are tracked as well.
        if (command == null && error == null) {
            reporter.reportStatus(response.getStatusCode());
        } else if (command == null) {
            reporter.reportStatusError(response.getStatusCode(), error.getErrorCode());
        } else if (error == null) {
            reporter.reportCommand(command, response.getStatusCode());
        } else {
            reporter.reportCommandError(command, error.getErrorCode(), response.getStatusCode());
        }
        if (error != null) {
            // There is no throws clause, so ApiException is unchecked here and reaches the
            // ApiException catch in execute.
            throw error;
        }
    }

    private SyncTask failed(ApiException e) {
        // Every failure path in execute ends here, so each failure is reported once before the
        // handler passes it on.
        reporter.reportFailure(e);
        return new MobileKeysCallbackHandler(callback, e);
    }
}
