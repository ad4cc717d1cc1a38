/*
 * Reads a certificate made of two TLV objects, the point first and the signature second. It keeps
 * the encoding, the point, the bytes the signature covers and the DER signature. One parse only
 * reads the certificate. The other also verifies the signature with ECDSA over P-256 and SHA-256
 * against a root public key, and throws InvalidSignatureException on a mismatch. The accessors
 * return copies of the encoding and the point.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.crypto.InvalidSignatureException;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.Arrays;

/**
 * An AKE certificate: the holder's public point (tag 80, uncompressed P-256) and an ECDSA
 * signature (tag 81, DER, SHA-256) over that TLV by the issuer's root key.
 */
public final class AkeCertificate {
    private static final SeosTag PUBLIC_POINT_TAG = new SeosTag(0x80);
    private static final SeosTag SIGNATURE_TAG = new SeosTag(0x81);

    private final byte[] encoded;
    private final byte[] publicPoint;
    private final byte[] signedData;
    private final byte[] signature;

    private AkeCertificate(byte[] encoded) {
        try {
            SeosInputStream in = new SeosInputStream(encoded);
            SeosObject point = in.readRawObject();
            // The order is fixed: the point must be the first object and the signature the second.
            SeosObject signatureObject = in.readRawObject();
            if (point == null || signatureObject == null || !PUBLIC_POINT_TAG.equals(point.seosTag())
                    || !SIGNATURE_TAG.equals(signatureObject.seosTag())) {
                // A missing object, or an object with the wrong tag in either place, throws
                // SeosException.
                throw new SeosException("AKE certificate needs a public point and a signature");
            }
            this.encoded = Arrays.clone(encoded);
            this.publicPoint = point.seosData();
            // The signed bytes are everything before the signature object: its value length plus 2
            // is subtracted, for one tag byte and one length byte. For example, a 67-byte point
            // object and a 72-byte signature give 141 - 72 - 2 = 67 signed bytes. This holds while
            // the signature value is under 128 bytes, as a P-256 DER signature is.
            this.signedData = Arrays.copyOf(encoded, encoded.length - signatureObject.seosData().length - 2);
            this.signature = signatureObject.seosData();
        } catch (IOException e) {
            throw new SeosException("Failed to read AKE certificate", e);
        }
    }

    /**
     * Reads a certificate without checking its signature.
     */
    public static AkeCertificate parse(byte[] encoded) {
        return new AkeCertificate(encoded);
    }

    /**
     * Parses the certificate first, so a malformed encoding throws SeosException before any
     * verification.
     */
    public static AkeCertificate parse(byte[] encoded, EccPublicKey rootKey) throws InvalidSignatureException {
        AkeCertificate certificate = new AkeCertificate(encoded);
        X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECDSASigner verifier = new ECDSASigner();
        // The root key is decoded from its uncompressed form into a point on the curve.
        verifier.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(rootKey.uncompressedPoint()), domain));
        SHA256Digest digest = new SHA256Digest();
        byte[] hash = new byte[digest.getDigestSize()];
        digest.update(certificate.signedData, 0, certificate.signedData.length);
        // ECDSASigner takes a digest, not the data, so the signed bytes are hashed here first.
        digest.doFinal(hash, 0);
        // The signature is a DER SEQUENCE of two INTEGERs, r and s.
        ASN1Sequence rs = ASN1Sequence.getInstance(certificate.signature);
        BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
        if (!verifier.verifySignature(hash, r, s)) {
            // A mismatch throws this checked exception, while malformed DER fails earlier, inside
            // the BouncyCastle parsing.
            throw new InvalidSignatureException("AKE certificate signature does not match the root key");
        }
        return certificate;
    }

    public byte[] encoded() {
        // Returns a clone, so callers cannot change the stored encoding.
        return Arrays.clone(encoded);
    }

    public byte[] publicPoint() {
        return Arrays.clone(publicPoint);
    }
}
