/*
 * Handles one server Seos command. It parses the JSON, reports progress, runs the command's APDUs
 * through the secure element service and builds an acknowledgement with the response APDUs. It
 * returns the acknowledgement JSON paired with the command-specific URL. Uninstall commands are
 * handed to an asynchronous uninstall together with that URL and acknowledgement. Issue, revoke
 * and update commands each emit one tracker event. A successful run records the endpoint's last
 * sync time.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.util.List;

public class SeosCommandRequest extends AbstractRequestTask {

    private final SecureElementService secureElementService;
    private final Preferences settings;
    private final Tracker tracker;

    private final EndpointInfo endpointInfo;

    public SeosCommandRequest(HttpClient httpClient, EndpointInfo endpointInfo, SecureElementService secureElementService, MobileKeysCallback callback, Preferences settings, Tracker tracker) {
        super(httpClient, callback);
        this.endpointInfo = endpointInfo;
        this.secureElementService = secureElementService;
        this.settings = settings;
        this.tracker = tracker;
    }

    @Override
    public KeyValuePair parseResponse(String response) throws ErrorCodeException {

        SeosCommand command = new Gson().fromJson(response, SeosCommand.class);

        reportProgress(ProgressType.fromCommandType(command.getSeosCommandType()));

        List<String> apdus = command.getSnmpApdus();

        ApduScript apduScript = ApduScript.fromHexStrings(apdus);

        // The acknowledgement starts as OK and is downgraded only by a failed uninstall. Failures
        // while running the script propagate out of this method instead.
        ApduSequenceResult result = secureElementService.runServerScript(apduScript);

        SeosAcknowledgement ack = new SeosAcknowledgement()
                .withCommandStatus(CommandStatus.OK)
                .withResponseApdus(result.getApduResultsHex());

        String finalizeUrl = resolveCommandUrl(command.getCommandId());

        if (command.getSeosCommandType() == SeosCommandType.UNINSTALL) {

            // The uninstall receives the finalize URL and the serialized OK acknowledgement. When
            // it completes later, any failure is not reflected in that acknowledgement.
            AsynchronousUninstallParameters uninstallParameters =
                    new AsynchronousUninstallParameters(finalizeUrl, new Gson().toJson(ack));

            SecureElementConnection.UninstallResult uninstallResult =
                    secureElementService.uninstallAsync(uninstallParameters);

            // An asynchronous uninstall throws here, so no tracker event is sent and no
            // acknowledgement pair is returned.
            if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                throw new ErrorCodeException("Asynchronous uninstall", null);
            }
            if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                ack.setCommandStatus(CommandStatus.FAILED);
            }
        }

        // Runs after the uninstall check. Command types other than issue, revoke and update send
        // no event.
        notifyCommandType(command.getSeosCommandType());

        return new KeyValuePair(new Gson().toJson(ack), finalizeUrl);
    }

    @Override
    public void onSuccess() {
        // Stores the sync time as milliseconds since the epoch, keyed by endpoint id.
        settings.putLastSyncTime(endpointInfo.getEndpointId(), System.currentTimeMillis());
    }

    private void notifyCommandType(SeosCommandType type) {
        switch (type) {
            case ISSUE:
                tracker.trackEvent(new KeyIssuedEvent());
                break;
            case REVOKE:
                tracker.trackEvent(new KeyRevokedEvent());
                break;
            case UPDATE:
                tracker.trackEvent(new KeyUpdatedEvent());
                break;
        }
    }

    @Override
    public String getPath() {
        // Without a command id this is the command list URL.
        return buildCommandUrl(null);
    }

    private String resolveCommandUrl(String commandId) {
        return buildCommandUrl(commandId);
    }

    /**
     * For example, base "base/", endpoint E1, command C7 and token T give
     * "base/v1/endpoint/E1/command/C7?accessToken=T". The token is read on each call.
     */
    private String buildCommandUrl(String commandId) {
        StringBuilder builder = new StringBuilder(endpointInfo.getDirectDownloadURL())
                .append("v1/endpoint/")
                .append(endpointInfo.getEndpointId())
                .append("/command");
        if (commandId != null) {
            builder.append('/').append(commandId);
        }
        builder.append("?accessToken=").append(settings.getAccessToken());
        return builder.toString();
    }

}
