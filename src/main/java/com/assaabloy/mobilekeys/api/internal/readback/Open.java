/*
 * Holder that pairs an endpoint id with a mobile key id and a Seos OID, set once in the
 * constructor with no setters; the boxed endpointId may be null.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

public class Open {

    private Long endpointId;

    private String mobileKeyId;

    private String seosOid;

    public Open(Long endpointId, String mobileKeyId, String seosOid) {
        this.endpointId = endpointId;
        this.mobileKeyId = mobileKeyId;
        this.seosOid = seosOid;
    }

    public Long getEndpointId() {
        return endpointId;
    }

    public String getMobileKeyId() {
        return mobileKeyId;
    }

    public String getSeosOid() {
        return seosOid;
    }
}
