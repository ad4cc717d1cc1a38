/*
 * Wraps a DSA public key for the Java Card DSAPublicKey interface: the public value Y lives in
 * keyData, while DsaKeyBase holds the domain parameters, and getKeyParameters joins the two into a
 * BouncyCastle DSAPublicKeyParameters for crypto code.
 */
package app.belnoren;

import javacard.security.CryptoException;
import javacard.security.DSAPublicKey;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

/**
 * DSA public key backed by BouncyCastle parameters.
 *
 * <p>Created empty for a key length via {@link #DsaPublicKeyImpl(short)}
 * or from existing parameters via
 * {@link #DsaPublicKeyImpl(DSAPublicKeyParameters)}.
 */
public class DsaPublicKeyImpl extends DsaKeyBase implements DSAPublicKey {

    public DsaKeyData keyData = new DsaKeyData();

    /**
     * Leaves Y unset, so isInitialized stays false until setY stores a value.
     */
    public DsaPublicKeyImpl(short keyLength) {
        // key type 7: DSA public key
        super((byte) 7, keyLength);
    }

    public DsaPublicKeyImpl(DSAPublicKeyParameters params) {
        // The base takes the domain parameters first, then loadParameters copies Y, so both halves
        // are set once construction ends.
        super(params);
        loadParameters(params);
    }

    @Override
    public void loadParameters(CipherParameters params) {
        // Any other parameter type fails here with a ClassCastException.
        DSAPublicKeyParameters pub = (DSAPublicKeyParameters) params;
        keyData.storeY(pub.getY());
    }

    @Override
    public void setY(byte[] buffer, short offset, short length) throws CryptoException {
        keyData.setYBytes(buffer, offset, length);
    }

    @Override
    public short getY(byte[] buffer, short offset) {
        return keyData.getYBytes(buffer, offset);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized() && keyData.hasY();
    }

    @Override
    public void clearKey() {
        super.clearKey();
        keyData.clear();
    }

    @Override
    public CipherParameters getKeyParameters() {
        // Needs both the base parameters and Y; without them reason 2 is thrown before the base
        // parameters are cast and reused.
        if (!isInitialized()) {
            // reason 2: key not initialized
            CryptoException.throwIt((short) 2);
        }
        return new DSAPublicKeyParameters(keyData.getY(),
                ((DSAKeyParameters) super.getKeyParameters()).getParameters());
    }
}
