/*
 * Runs a server exchange as a task: a GET to the subclass's path, then a chain of PUTs, each built
 * by the subclass from the previous response body, until a response fails or comes back without a
 * body. The outcome is wrapped in a MobileKeysCallbackHandler for the stored callback, either
 * plain after onSuccess or carrying an ApiException. Subclasses supply getPath, parseResponse and
 * onSuccess, and may call reportProgress while the exchange runs.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Abstract HTTP task class, issuing GET and PUT requests
 */
public abstract class AbstractRequestTask implements Task {

    /**
     * Shared by the initial GET and every continuation PUT.
     */
    private final HttpClient transport;
    private final MobileKeysCallback callback;

    public AbstractRequestTask(HttpClient transport, MobileKeysCallback callback) {
        this.transport = transport;
        this.callback = callback;
    }

    @Override
    public SyncTask execute() {
        try {
            HttpResponse mKeyData = fetchRequest(); // Initial request
            // The loop continues only while the latest response is successful and has a body, so a
            // successful empty response or any failure ends the chain. The pair's value is passed
            // where fetchRequest passes the path, and its name where fetchRequest passes null.
            while (mKeyData.isSuccessful() && mKeyData.hasBody()) {
                KeyValuePair requestToContinue = parseResponse(mKeyData.getBody()); // Subsequent requests continue
                mKeyData = transport.request(
                    KeyValuePair.extractValue(requestToContinue),
                    KeyValuePair.extractName(requestToContinue),
                    HttpClient.HttpMethod.PUT
                );
            }

            // Reached with either a failing response or a successful one without a body; onSuccess
            // runs only in the second case, before the handler is built.
            if (mKeyData.isSuccessful()) {
                onSuccess();
                return new MobileKeysCallbackHandler(callback);
            } else {
                return new MobileKeysCallbackHandler(
                    callback,
                    new ApiException(
                        InternalErrorCode.fromStatusCode(mKeyData.getStatusCode()),
                        "Request failed with status code " +
                            mKeyData.getStatusCode() + ", body: " + mKeyData.getBody()
                    )
                );
            }
        } catch (HttpException e) {
            // Transport errors map to SERVER_COMMUNICATION_FAILED, while errors thrown by
            // parseResponse keep their own code.
            return new MobileKeysCallbackHandler(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ErrorCodeException e) {
            return new MobileKeysCallbackHandler(callback, new ApiException(e.getErrorCode(), e));
        }
    }

    private HttpResponse fetchRequest() throws HttpException {
        return transport.request(getPath(), null, HttpClient.HttpMethod.GET);
    }

    /**
     * Progress is sent only when the callback also implements MobileKeysProgressCallback;
     * otherwise the event is dropped.
     */
    public void reportProgress(ProgressType type) {
        if (callback instanceof MobileKeysProgressCallback) {
            ((MobileKeysProgressCallback) callback).handleMobileKeysTransactionProgress(new ProgressEvent(type));
        }
    }

    /**
     * Path to use for the request.
     */
    public abstract String getPath();

    /**
     * Parse the response in order to obtain a name and value pair which
     * should be used in the PUT request to continue the sequence
     */
    public abstract KeyValuePair parseResponse(String response) throws ErrorCodeException;

    /**
     * Called when the request sequence was successful.
     */
    public abstract void onSuccess();

    public static class KeyValuePair {
        private final String name;
        private final String value;

        public KeyValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /**
         * Static form of getValue; a null pair throws NullPointerException.
         */
        public static String extractValue(KeyValuePair keyValuePair) {
            return keyValuePair.value;
        }

        public static String extractName(KeyValuePair keyValuePair) {
            return keyValuePair.name;
        }
    }

    /**
     * Lets parseResponse stop the chain with a specific InternalErrorCode, which execute puts into
     * the ApiException.
     */
    public static class ErrorCodeException extends Exception {

        private final InternalErrorCode errorCode;

        public ErrorCodeException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public InternalErrorCode getErrorCode() {
            return errorCode;
        }

    }

}
