/*
 * Accepts a server chain only if it passes every default platform trust manager and the leaf's
 * encoded public key, written as hex, equals the pinned string ignoring case. checkServerTrusted
 * first checks the chain and auth type, then runs the platform checks, then compares the pin, and
 * any failed step throws.
 */
package app.belnoren;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager that uses a public key to validate a cert.
 */
public final class PinnedPublicKeyTrustManager implements X509TrustManager {

    private final String pinnedPublicKey;

    /**
     * A null or empty pin is refused at construction, so checkServerTrusted always has a non-empty
     * string to compare against.
     */
    public PinnedPublicKeyTrustManager(final String pinnedPublicKey) {
        if (null == pinnedPublicKey || pinnedPublicKey.isEmpty()) {
            throw new IllegalArgumentException("pinnedPublicKey");
        }
        this.pinnedPublicKey = pinnedPublicKey;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // This runs before the platform check, so a null or empty chain raises
        // IllegalArgumentException, which is not wrapped as a CertificateException.
        checkCertificatesAndAuthType(chain, authType);
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("");
            // init with a null KeyStore makes the factory use the system's default trust store.
            tmf.init((KeyStore) null);
            for (final TrustManager trustManager : tmf.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            // Any failure, including a rejection from a platform manager or a failed factory
            // lookup, is rethrown as a CertificateException.
            throw new CertificateException(e);
        }

        // Only chain[0], the leaf, is pinned, and the cast requires an RSA key there.
        RSAPublicKey publicKey = (RSAPublicKey) chain[0].getPublicKey();
        // BigInteger(1, …) reads the encoding as a positive number, and toString(16) drops leading
        // zero digits. For example, the bytes 0x30 0x82 give "3082", so the pin must be written
        // the same way.
        String pubkey = new BigInteger(1, publicKey.getEncoded()).toString(16);
        if (!pinnedPublicKey.equalsIgnoreCase(pubkey)) {
            throw new CertificateException(
                    "checkServerTrusted: Expected public key: " + pinnedPublicKey + ", got public key:" + pubkey);
        }
    }

    /**
     * Rejects a null or empty chain with IllegalArgumentException, and throws CertificateException
     * for any auth type outside the accepted names, compared ignoring case.
     */
    private void checkCertificatesAndAuthType(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        if (!("RSA".equalsIgnoreCase(authType) || "".equalsIgnoreCase(authType)
                || "ECDHE_RSA".equalsIgnoreCase(authType))) {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");
        }
    }

}
