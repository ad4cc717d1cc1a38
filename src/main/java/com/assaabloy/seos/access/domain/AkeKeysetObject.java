/*
 * Represents an AKE keyset that holds an ECC private key, an AKE certificate and an IFD root
 * public key under authentication keyset flags. The constructor rejects a null for any of the
 * three. seosData encodes them as tag-length-value fields nested inside an A0 structure, and puts
 * the encoded flags in front.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

public class AkeKeysetObject extends KeysetObject<AuthenticationKeysetFlags> {

    /**
     * These one-byte tags mark the fields that seosData writes: 80 for the private key, A1 for the
     * certificate, 82 for the root public key, and A0 for the structure that wraps the other
     * three.
     */
    public static final byte[] PUBLIC_KEY_TAG = HexUtils.toBytes("82");
    public static final byte[] CERTIFICATE_TAG = HexUtils.toBytes("A1");
    public static final byte[] PRIVATE_KEY_TAG = HexUtils.toBytes("80");
    public static final byte[] AKE_STRUCTURE_TAG = HexUtils.toBytes("A0");

    private final EccPrivateKey privateKey;
    private final AkeCertificate certificate;
    private final EccPublicKey ifdRootKey;

    public AkeKeysetObject(KeyNumber number,
                           AuthenticationKeysetFlags keyFlags,
                           EccPrivateKey privateKey,
                           AkeCertificate certificate,
                           EccPublicKey ifdRootKey) {
        super(number, keyFlags);

        DataValidator.notNull(privateKey, "privateKeyFlags");
        DataValidator.notNull(certificate, "certificate");
        DataValidator.notNull(ifdRootKey, "ifdRootKey");

        this.privateKey = privateKey;
        this.certificate = certificate;
        this.ifdRootKey = ifdRootKey;
    }

    @Override
    public byte[] seosData() {
        byte[] privateKeyEncoded = privateKey.getBytes();
        byte[] certificateEncoded = certificate.encoded();
        // The root key goes into the encoding as an uncompressed point, not in any other key
        // format.
        byte[] ifdRootKeyEncoded = ifdRootKey.uncompressedPoint();

        // The inner fields are written in a fixed order: private key, then certificate, then root
        // key. Each field is its tag, then its length, then its bytes.
        byte[] akeStructure = new FluentOutputStream()
                .write(PRIVATE_KEY_TAG)
                .writeLength(privateKeyEncoded.length)
                .write(privateKeyEncoded)
                .write(CERTIFICATE_TAG)
                .writeLength(certificateEncoded.length)
                .write(certificateEncoded)
                .write(PUBLIC_KEY_TAG)
                .writeLength(ifdRootKeyEncoded.length)
                .write(ifdRootKeyEncoded)
                .toByteArray();

        // The output is the encoded key flags followed by A0, the length of the inner structure,
        // and that structure. The inner bytes are built first because their length has to be known
        // before the outer length is written.
        return new FluentOutputStream()
                .write(getKeyFlags().encode())
                .write(new FluentOutputStream()
                        .write(AKE_STRUCTURE_TAG)
                        .writeLength(akeStructure.length)
                        .write(akeStructure)
                        .toByteArray())
                .toByteArray();
    }

    /**
     * These accessors are package-private, so the raw key material can be read only from inside
     * this package.
     */
    EccPrivateKey privateKey() {
        return privateKey;
    }

    AkeCertificate certificate() {
        return certificate;
    }

    EccPublicKey ifdRootKey() {
        return ifdRootKey;
    }
}
