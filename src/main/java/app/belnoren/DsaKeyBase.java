package app.belnoren;

import javacard.security.Key;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;

/**
 * A DSA key on BouncyCastle: the domain parameters, which the subclass completes with its own
 * value.
 */
public abstract class DsaKeyBase implements Key {
    private DSAParameters parameters;

    /**
     * An empty key of the given type and length, without domain parameters yet.
     */
    protected DsaKeyBase(byte keyType, short keyLength) {
    }

    protected DsaKeyBase(DSAKeyParameters keyParameters) {
        this.parameters = keyParameters.getParameters();
    }

    public abstract void loadParameters(CipherParameters params);

    @Override
    public boolean isInitialized() {
        return parameters != null;
    }

    @Override
    public void clearKey() {
        parameters = null;
    }

    public CipherParameters getKeyParameters() {
        return new DSAKeyParameters(false, parameters);
    }
}
