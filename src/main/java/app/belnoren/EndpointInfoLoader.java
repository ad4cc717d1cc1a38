/*
 * Reads two Seos objects over the open session, the endpoint parameters and a server-metadata data
 * object, and combines them with the session's selection result, the application id and the
 * settings into an EndpointInfo. Both commands are sent and checked before the parameters' payload
 * is inspected, so a failed command is reported by CommandResultChecker first.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoLoader {

    private final Session session;
    private final String applicationId;

    private final Preferences settings;

    public EndpointInfoLoader(Session session, String applicationId, Preferences settings) {
        this.session = session;
        this.applicationId = applicationId;
        this.settings = settings;
    }

    public EndpointInfo loadEndpointInfo() {
        Command getEndpointParameters = Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS);
        CommandResult endpointParameterResult = session.execute(getEndpointParameters);
        CommandResultChecker.checkResult(endpointParameterResult, "Get endpoint info");

        Command getEndpointData = Commands.getSeosObject(SeosObjects.dataObject(ServerMetadata.SERVER_METADATA_TAG));
        CommandResult endpointDataResult = session.execute(getEndpointData);
        CommandResultChecker.checkResult(endpointDataResult, "Get server data");
        // A missing metadata payload is not an error: ServerMetadata.DEFAULT is used instead.
        ServerMetadata endpointMetadata = endpointDataResult.hasResponseData()
                ? ServerMetadata.parse(((DataObject) endpointDataResult.responseData()).seosData())
                : ServerMetadata.DEFAULT;

        // This check runs after the metadata read, so the data-object command is sent even when
        // the parameters turn out to be absent.
        if (!endpointParameterResult.hasResponseData()) {
            throw new SecureElementException("Permission denied reading endpoint info");
        }
        // The cast assumes the parameters command answers with an EndpointParameters payload.
        EndpointParameters endpointParameters = (EndpointParameters) endpointParameterResult.responseData();

        return new EndpointInfo(endpointMetadata, endpointParameters, session.selectionResult(),
                applicationId, settings);
    }

}
