/*
 * Holds an HTTP status code and body text, and decides whether the status counts as success.
 */
package app.belnoren;

public class HttpResponse {

    private int statusCode;
    private String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return isSuccessStatus(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * False for both a null body and an empty string.
     */
    public boolean hasBody() {
        return body != null && !body.isEmpty();
    }

    /**
     * Only 200, 201, 202 and 204 count as success, so other 2xx codes such as 203 or 206 return
     * false.
     */
    public static boolean isSuccessStatus(int statusCode) {
        return statusCode == 200 ||
                statusCode == 201 ||
                (statusCode == 202 ||
                        statusCode == 204);
    }
}
