/*
 * Holds the version, serial number and environment of server metadata decoded from ASN.1 bytes.
 * parse accepts only version 1. It turns the serial number into its decimal string and maps the
 * environment code through Environment.fromCode. An IOException while decoding becomes an
 * ApiException with INTERNAL_ERROR.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ServerMetadata {

    /**
     * Tag value 0xff01 wrapped as a SeosTag; nothing in this class reads it.
     */
    public static final SeosTag SERVER_METADATA_TAG = new SeosTag(0xff01);

    /**
     * Version 1 with no serial number and Environment.NONE; isCustom() is false only for this exact
     * instance.
     */
    public static final ServerMetadata DEFAULT = new ServerMetadata(1, null, Environment.NONE);

    private final int version;
    private final String serialNumber;
    private final Environment environment;

    public ServerMetadata(int version, String serialNumber, Environment environment) {
        this.version = version;
        this.serialNumber = serialNumber;
        this.environment = environment;
    }

    public static ServerMetadata parse(byte[] data) {
        try {
            // Expects a SEQUENCE of three INTEGERs: version, serial number, environment code. A
            // wrong element type or too few elements throws ClassCastException or
            // NoSuchElementException, not ApiException.
            Enumeration objects = ((ASN1Sequence) new ASN1InputStream(data).readObject()).getObjects();
            int version = ((ASN1Integer) objects.nextElement()).getValue().intValue();
            // Checked before the other two elements are read, so an unknown version fails without
            // touching them.
            if (version != 1) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR, "Failed to parse server metadata, unknown version: " + version);
            }
            ASN1Integer cn = (ASN1Integer) objects.nextElement();
            ASN1Integer environmentCode = (ASN1Integer) objects.nextElement();

            // getPositiveValue reads the integer as unsigned, so a serial encoded as the single
            // byte 0xFF becomes "255", not "-1". The environment code is narrowed with intValue
            // before lookup.
            return new ServerMetadata(version, String.valueOf(cn.getPositiveValue()), Environment.fromCode(environmentCode.getPositiveValue().intValue()));
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e, "Failed to parse server metadata");
        }
    }

    public boolean isCustom() {
        return this != DEFAULT;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getVersion() {
        return version;
    }

}
