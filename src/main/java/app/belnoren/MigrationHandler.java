/*
 * Moves an endpoint to the Endpoint API when no access token is stored or debug mode is on. It
 * GETs a challenge, runs its APDU script on the secure element, and PUTs an acknowledgement with
 * application properties to the migrate URL. Both URLs derive from the endpoint info in the setup
 * context.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.MigrationAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.MigrationCommand;
import com.google.gson.Gson;

import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationHandler implements Migration {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationHandler.class);

    private final HttpClient httpClient;
    private final SetupContext setupContext;
    private final Preferences preferences;
    private final Queue<HttpRequestSpec> pendingCommands;
    private final List<ApplicationProperty> applicationProperties;

    public MigrationHandler(HttpClient httpClient, SetupContext setupContext, Preferences preferences, Queue<HttpRequestSpec> pendingCommands, List<ApplicationProperty> applicationProperties) {
        this.httpClient = httpClient;
        this.setupContext = setupContext;
        this.preferences = preferences;
        this.pendingCommands = pendingCommands;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public boolean migrate() throws ApiException {

        // Migrate when no challenge is stored or the debug flag is set
        if (preferences.getAccessToken() == null || preferences.isDebug()) {

            // Auto-retry is set here and is cleared on the storage only after a successful final
            // response. Any thrown path leaves it set.
            preferences.setAutoRetry(true);

            LOG.warn("Migrating to Endpoint API");

            // Called for its side effect of storing a token. The returned value is not used here.
            preferences.getOrCreateAccessToken();
            // Drops commands queued before migration.
            pendingCommands.clear();

            HttpResponse response;

            try {

                response = httpClient.requestWithoutBody(getChallengeUrl(), HttpClient.HttpMethod.GET);
                // When the GET succeeds but has no body, no PUT is sent, and the GET response is
                // judged below; for example, a 200 with an empty body returns true.
                if (response.isSuccessful() && response.hasBody()) {

                    MigrationCommand command = new Gson().fromJson(response.getBody(), MigrationCommand.class);
                    String responseBody = buildAcknowledgement(command);
                    response = httpClient.request(getMigrateUrl(), responseBody, HttpClient.HttpMethod.PUT);
                }

                if (response.isSuccessful()) {
                    setupContext.getStorage().setAutoRetry(false);
                    return true;
                } else {
                    // For example, a 404 from either request maps through
                    // InternalErrorCode.fromStatusCode, and the body is included in the message.
                    throw new ApiException(InternalErrorCode.fromStatusCode(response.getStatusCode()),
                            "Request failed with status code " + response.getStatusCode() + ", body: " + response.getBody());
                }


            } catch (HttpException e) {
                // Transport failures in either request surface as SERVER_COMMUNICATION_FAILED with
                // the cause attached.
                throw new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e);
            }
        }

        return true;
    }

    /**
     * Runs the command's hex APDUs as one script on the secure element and serializes the script's
     * acknowledge code and the built properties to JSON.
     */
    public String buildAcknowledgement(MigrationCommand command) {

        List<String> apdus = command.getApdus();
        ApduScript apduScript = ApduScript.fromHexStrings(apdus);
        ApduSequenceResult result = setupContext.getSecureElement().runScript(apduScript);

        MigrationAcknowledgement acknowledgement = new MigrationAcknowledgement()
                .withAcknowledgement(result.getAcknowledgeCode().toString())
                .withProperties(PropertiesBuilder.buildProperties(setupContext, applicationProperties.toArray(new ApplicationProperty[0])));

        return new Gson().toJson(acknowledgement);
    }

    public String getChallengeUrl() {
        return getBaseUrl() + "/challenge";
    }

    private String getMigrateUrl() {
        return getBaseUrl() + "/migrate";
    }

    /**
     * The download URL is joined without a separator, so it must end with '/'; for example,
     * "base/" and endpoint 42 give "base/v1/endpoint/42".
     */
    private String getBaseUrl() {
        return setupContext.getEndpointInfo().getDirectDownloadURL() + "v1/endpoint/"
                + setupContext.getEndpointInfo().getEndpointId();
    }

}
