/*
 * Runs a readback exchange between a server and the Seos applet. It first POSTs an Open request
 * built from the key id, applet id and device name. It then sends each APDU batch the server
 * returns to the applet and PUTs the hex responses back under the server's session id, stopping
 * when a reply holds no APDUs. The reader session is opened only if the first reply has APDUs, and
 * the finally block closes it whether the loop ends normally or throws.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackClient {

    private final SecureElementService secureElement;

    private final Long keyId;

    private final String appletId;

    private final String deviceName;

    /**
     * The default client; setHttpClient swaps it and must be called before processReadback to take
     * effect.
     */
    private HttpClient httpClient = new UrlConnectionHttpClient();

    public ReadbackClient(SecureElementService secureElement, Long keyId, String appletId, String deviceName) {
        this.secureElement = secureElement;
        this.keyId = keyId;
        this.appletId = appletId;
        this.deviceName = deviceName;
    }

    public void processReadback(String readbackUrl) throws HttpException {

        ReaderSession session = null;
        try {
            Open open = new Open(keyId, appletId, deviceName);
            String reqJson = new Gson().toJson(open);

            HttpResponse res = httpClient.request(readbackUrl, reqJson, HttpClient.HttpMethod.POST);
            // Any status other than 200, 201, 202 or 204 aborts with a SeosRuntimeException
            // carrying the code.
            if (!res.isSuccessful()) {
                throw new SeosRuntimeException("HTTP request error: " + res.getStatusCode());
            }

            Apdus apdus = new Gson().fromJson(res.getBody(), Apdus.class);
            if (!apdus.getReadbackApdus().isEmpty()) {

                session = secureElement.openReaderSession(SeosConstants.getSeosAppletAid(), false);
                // Each pass replaces apdus with the parsed reply to the latest PUT. The loop ends
                // only when the server sends an empty APDU list.
                while (!apdus.getReadbackApdus().isEmpty()) {
                    List<String> inputApdus = apdus.getReadbackApdus();

                    List<String> responseApdus = processApdus(session, inputApdus);

                    Apdus result = new Apdus(apdus.getSessionId(), responseApdus);
                    reqJson = new Gson().toJson(result);

                    res = httpClient.request(readbackUrl, reqJson, HttpClient.HttpMethod.PUT);
                    if (!res.isSuccessful()) {
                        throw new SeosRuntimeException("HTTP request error: " + res.getStatusCode());
                    }

                    apdus = new Gson().fromJson(res.getBody(), Apdus.class);
                }
            }

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns the hex responses in order, and there can be more responses than inputs. A more-data
     * status triggers a follow-up command built from that status, and each follow-up response is
     * appended as well.
     */
    private List<String> processApdus(ReaderSession session, List<String> inputApdus) {
        List<String> responseApdus = new ArrayList<>(inputApdus.size());
        for (String apdu : inputApdus) {
            ApduResult response = session.process(ApduCommand.parseHexString(apdu));
            responseApdus.add(response.toHexString());

            while (response.isMoreDataStatus()) {
                response = session.process(SeosApduFactory.getResponseCommand(response.status()));
                responseApdus.add(response.toHexString());
            }

            // An invalid final status stops the batch. Later input APDUs are not sent, and the
            // server gets responses only up to the failing one.
            if (!response.isValidStatus()) {
                break;
            }
        }
        return responseApdus;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
