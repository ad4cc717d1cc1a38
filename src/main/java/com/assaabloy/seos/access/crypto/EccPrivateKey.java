package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.crypto.CryptoUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Pack;

/**
 * A private key on P-256. deriveKeys runs ECDH with a peer's public point and derives one AES key
 * per label from the shared secret Z with the one-step KDF of NIST SP 800-56A (SHA-256):
 * K = SHA-256(00000001 || Z || label || context), first 16 bytes.
 */
public class EccPrivateKey {
    static final X9ECParameters CURVE = ECNamedCurveTable.getByName("secp256r1");
    private static final int KEY_LENGTH = 16;

    private final BigInteger d;

    public EccPrivateKey(byte[] privateKey) {
        this.d = new BigInteger(1, privateKey);
    }

    public byte[] getBytes() {
        return CryptoUtils.toNormalizedByteArray(d);
    }

    ECPoint publicPoint() {
        return CURVE.getG().multiply(d).normalize();
    }

    public Map<Byte, SymmetricKey> deriveKeys(byte[] peerPublicPoint, byte[] context, byte... labels) {
        ECPoint shared = CURVE.getCurve().decodePoint(peerPublicPoint).multiply(d).normalize();
        byte[] z = CryptoUtils.toNormalizedByteArray(shared.getAffineXCoord().toBigInteger());
        Map<Byte, SymmetricKey> keys = new LinkedHashMap<>();
        for (byte label : labels) {
            byte[] hash = HashAlgorithm.SHA_256.hash(Pack.intToBigEndian(1), z, new byte[]{label}, context);
            keys.put(label, new SymmetricKeyBc(EncryptionAlgorithm.AES_128, Arrays.copyOf(hash, KEY_LENGTH)));
        }
        return keys;
    }
}
