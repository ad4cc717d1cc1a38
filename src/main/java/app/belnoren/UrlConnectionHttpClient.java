package app.belnoren;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple HTTP client implementation based on java standard library.
 * <p>
 * This implementation supports cookies between requests and take into account the HTTP method when configuring an HTTP connection.
 * </p>
 * <p>
 * Failed connections make this implementation throw an {@link HttpException}.
 * </p>
 * <p>Note: Cookies are kept for the entire lifetime of this object
 */
public class UrlConnectionHttpClient implements HttpClient {

    private static final Logger log = LoggerFactory.getLogger(UrlConnectionHttpClient.class);

    /**
     * Used for both request bodies and the basic authorization header.
     */
    private static final java.nio.charset.Charset charset = java.nio.charset.Charset.forName("UTF-8");

    /**
     * Default value for content type : application/json
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/json";

    /**
     * Default value for connect timeout : 6000
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 6000;

    /**
     * Default value for read timeout : 15000
     */
    public static final int DEFAULT_READ_TIMEOUT = 15000;

    private final String contentType;
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * Null unless the pinning constructor was used; once set, only HTTPS URLs are accepted.
     */
    private SSLContext sslContext;

    //Temporary storage for session cookies
    private final Set<String> cookies = new HashSet<>();

    /**
     * Creates a client with default content type ('application/json'), connect timeout 6s and read timeout 15s
     */
    public UrlConnectionHttpClient() {
        this(DEFAULT_CONTENT_TYPE, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Creates a client with a given content type, connect timeout 6s and read timeout 15s
     */
    public UrlConnectionHttpClient(String contentType) {
        this(contentType, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Creates a client with given content type, connect timeout and read timeout
     *
     * @param contentType    the content type to use with every request
     * @param connectTimeout the connect timeout for every request. 0 means infinite timeout
     * @param readTimeout    the read timeout for every request. 0 means infinite timeout
     */
    public UrlConnectionHttpClient(String contentType, int connectTimeout, int readTimeout) {
        this.contentType = contentType;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Creates a client with pinning to the server certificate
     *
     * @param contentType the content type to use with every request
     */
    public UrlConnectionHttpClient(String contentType, String pinnedPublicKey) {
        this(contentType);

        // An empty key is rejected too, despite the message.
        if (pinnedPublicKey == null || pinnedPublicKey.isEmpty()) {
            throw new IllegalArgumentException("pinnedPublicKey must not be null");
        }

        TrustManager trustManager = new PinnedPublicKeyTrustManager(pinnedPublicKey);
        TrustManager[] trustManagers = new TrustManager[]{trustManager};
        try {
            initSslContext(trustManagers);
        } catch (Exception e) {
            // Any TLS setup failure turns into an unchecked exception, so a pinning client is
            // never built without its context.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prefers TLSv1.2 and falls back to the generic TLS protocol when the provider lacks it. The
     * null arguments mean no client key managers and the default random source.
     */
    private void initSslContext(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        try {
            this.sslContext = SSLContext.getInstance("TLSv1.2");
            log.debug("Using TLSv1.2");
        } catch (NoSuchAlgorithmException noSSLv3SupportExp) {
            this.sslContext = SSLContext.getInstance("TLS");
            log.debug("Using TLS");
        }
        sslContext.init(null, trustManagers, null);
    }


    @Override
    public HttpResponse request(String url, String body, HttpMethod httpMethod) throws HttpException {
        // The URL is redacted but the body is logged as is.
        log.debug("---> {} to url: {}, content: {}", httpMethod.name(), redactUserInfo(url), body);

        HttpURLConnection connection = null;

        try {
            URL objUrl = new URL(url);
            connection = openConnection(httpMethod, objUrl);

            // A null or empty body opens no output stream.
            if (body != null && !body.isEmpty()) {
                try {
                    connection.setDoOutput(true);
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    writeBody(body, os);
                } catch (IOException e) {
                    log.debug("Failed to write to OutputStream: {}", e.getMessage());
                }
            }

            return handleResponse(connection, objUrl);
        } catch (IOException ex) {
            log.warn("Error while establishing connection: {}", ex);
            throw new HttpException(ex.getMessage(), ex);
        } finally {
            // Runs on every path, after the response has been fully read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public HttpResponse requestWithoutBody(String url, HttpMethod httpMethod) throws HttpException {
        return this.request(url, null, httpMethod);
    }

    private HttpURLConnection openConnection(HttpMethod httpMethod, URL objUrl) throws IOException {

        HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();

        // setRequestMethod takes the enum name as the HTTP method token, so names must be methods
        // it accepts.
        con.setRequestMethod(httpMethod.name());
        con.setConnectTimeout(this.connectTimeout);
        con.setReadTimeout(this.readTimeout);
        con.setRequestProperty("Content-Type", this.contentType);
        con.setRequestProperty("Accept", this.contentType);

        for (String cookie : cookies) {
            // Only the name=value part before the first ';' is sent; "id=abc; Path=/" sends
            // "id=abc".
            con.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
        }

        if (sslContext != null) {
            // Refuses plain HTTP so a pinning client never sends a request without pinning.
            if (!(con instanceof HttpsURLConnection)) {
                throw new IllegalStateException("Pinning was requested but the URL does not use HTTPS");
            }

            HttpsURLConnection httpsCon = (HttpsURLConnection) con;

            log.debug("Using custom SSL context to pin the server certificate");
            httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
        }

        //Pass username and password if available
        if (objUrl.getUserInfo() != null) {
            log.debug("Using HTTP basic authorization");
            // The user info is encoded as it appears in the URL, in UTF-8.
            byte[] encoded = Base64.encode(objUrl.getUserInfo().getBytes(charset));
            String base64UserInfo = new String(encoded, charset);
            con.setRequestProperty("Authorization", "Basic " + base64UserInfo);
        }

        return con;
    }

    /**
     * Non-success responses are returned with their error body, not thrown, except 503. Cookies
     * are stored only from successful responses.
     */
    private HttpResponse handleResponse(HttpURLConnection con, URL objUrl) throws IOException, HttpException {

        int statusCode = con.getResponseCode();
        String contentStr;

        if (!HttpResponse.isSuccessStatus(statusCode)) {
            contentStr = readBody(con, true);
            log.warn("<--- Received a non-successful HTTP response for URL {}, code: {}, message: {}", redactUserInfo(objUrl.toString()), statusCode, contentStr);
        } else {
            contentStr = readBody(con, false);

            // HttpURLConnection follows redirects, and getURL reports the final URL, so only a
            // redirect to another host is caught here. The IOException reaches the caller as an
            // HttpException.
            if (!objUrl.getHost().equals(con.getURL().getHost())) {
                //redirect detected - probably requires sign on
                log.debug("The HTTP request was redirected. Does the network require sign-on?");
                throw new IOException("The HTTP request was redirected. Does the network require sign-on?");
            }

            List<String> cookieList = con.getHeaderFields().get("Set-Cookie");
            if (cookieList != null) {
                // Duplicate header values are stored once; variants of the same cookie with
                // different attributes are all kept and all sent.
                this.cookies.addAll(cookieList);
            }

            log.debug("<--- reply {} from url: {}, content: {}", statusCode, redactUserInfo(objUrl.toString()), contentStr);
        }

        // Checked after the body has been read and logged; every other status is returned to the
        // caller.
        if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new HttpException("Seos TSM returned 503");
        }

        return new HttpResponse(statusCode, contentStr);
    }

    //Keeps basic authorization credentials out of the logs
    private static String redactUserInfo(String url) {
        return url == null ? null : url.replaceFirst("//[^/@]*@", "//");
    }

    /**
     * Returns null when the connection offers no stream. A read failure comes back as a message
     * string in place of the body.
     */
    private String readBody(HttpURLConnection con, boolean isError) throws IOException {
        String contentStr;
        InputStream is = isError ? con.getErrorStream() : con.getInputStream();
        if (is == null) {
            return null;
        } else {
            try {
                BufferedInputStream in = new BufferedInputStream(is);
                contentStr = readString(in, "UTF-8");
            } catch (IOException ex) {
                return "Failed to read response body: " + ex.getMessage();
            }
        }

        return contentStr;
    }

    private void writeBody(String body, OutputStream os) throws IOException {
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, charset));
        writer.write(body);
        // Closing flushes the buffered text and closes the connection's output stream before the
        // response is requested.
        writer.close();
    }

    private String readString(InputStream is, String charset) throws IOException {
        return new String(readAllBytes(is), charset);
    }

    /**
     * Reads in 1024-byte chunks until end of stream.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int nRead;
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }
}
