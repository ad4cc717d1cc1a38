package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Oid;

/**
 * Class identifying and containing a Mobile Key file on receiver device.
 */
public class MobileKeyIdentifier {

    private final Oid oid;

    public MobileKeyIdentifier(Oid oid) {
        this.oid = oid;
    }

    /**
     * Return hex encoded oid.
     *
     * @return the oid as string
     */
    public String value() {
        // MobileKey.toString prints this value, so it also takes part in MobileKey equality.
        return oid.dataAsHex();
    }

    /**
     * Return identifier object.
     *
     * @return the identifier
     */
    public Oid oid() {
        return oid;
    }

    @Override
    public String toString() {
        return "MobileKeyIdentifier{" +
            "oid='" + oid + '\'' +
            '}';
    }

    /**
     * Equality and hashCode both follow the oid alone. Because of the getClass check, an instance
     * of a subclass never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MobileKeyIdentifier that = (MobileKeyIdentifier) o;

        return oid != null ? oid.equals(that.oid) : that.oid == null;
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }
}
