/*
 * Holds one key's identity, activation state and metadata, all taken once from an Oid and a
 * Metadata in the constructor. Equality and hashing both go through toString, so two keys are
 * equal whenever their rendered fields match. supportsFeature answers feature queries from the
 * type string alone.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.util.Calendar;

/**
 * Mobile key, representing one key on the receiving device which is retrieved from the SEOS file
 * system.
 */
public class MobileKey {
    /**
     * The only feature name supportsFeature recognizes; any other name yields false.
     */
    public static final String FEATURE_OTP = "OTP";

    /**
     * Wraps the Oid; its hex value is what toString shows as the identifier.
     */
    private MobileKeyIdentifier identifier;
    private boolean activated;
    private String externalId;
    private String label;
    private Calendar beginDate;
    private Calendar endDate;
    private String configurationURL;
    private String issuer;
    private String type;
    private String cardNumber;
    private String readbackURL;

    public MobileKey(Oid oid, Metadata metadata) {
        this.identifier = new MobileKeyIdentifier(oid);
        // Activation state comes from the Oid, not from the metadata.
        this.activated = oid.active();
        this.beginDate = metadata.beginDate();
        this.cardNumber = metadata.cardNumber();
        this.configurationURL = metadata.configUrl();
        this.endDate = metadata.endDate();
        this.externalId = metadata.externalId();
        this.issuer = metadata.issuer();
        this.label = metadata.label();
        this.type = metadata.type();
        this.readbackURL = metadata.readbackUrl();
    }

    @Override
    public String toString() {
        // This string is also the basis of equals and hashCode, so adding or removing a field here
        // changes which keys compare equal.
        return "[identifier=" + identifier.value() + "]"
                + " [activated=" + activated + "]"
                + " [externalId=" + externalId + "]"
                + " [label=" + label + "]"
                + " [beginDate=" + beginDate + "]"
                + " [endDate=" + endDate + "]"
                + " [configurationURL=" + configurationURL + "]"
                + " [issuer=" + issuer + "]"
                + " [type=" + type + "]"
                + "[cardNumber=" + cardNumber + "]"
                + "[readbackURL=" + readbackURL + "]";
    }

    public MobileKeyIdentifier getIdentifier() {
        return identifier;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getLabel() {
        return label;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getType() {
        return type;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public String getConfigurationURL() {
        return configurationURL;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getReadbackURL() {
        return readbackURL;
    }

    /**
     * Whether or not the key supports a specific feature.
     *
     * @param feature the feature to check for
     * @return true if the feature is supported, false otherwise
     */
    public boolean supportsFeature(String feature) {
        // Null is checked first because a switch on a null String throws NullPointerException.
        if (feature == null) {
            return false;
        }

        String type = getType();
        switch (feature) {
            case FEATURE_OTP:
                // OTP support depends only on the type prefix: a type starting with "08" gives
                // true, while "07" or a null type gives false.
                return type != null && type.startsWith("08");
            default:
                return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            // Returns true for any non-null object, of any class, whose toString matches this
            // one's.
            return this.toString().equals(obj.toString());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because both use the same string.
        return this.toString().hashCode();
    }
}
