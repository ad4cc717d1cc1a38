/*
 * Pairs a protected key blob, stored as a hex string, with a protection identifier, and converts
 * the blob to and from bytes at the accessors. It is the element type of the key list in
 * AdfDtoEntry.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

public class AdfKeysetProtectedKey {

    /**
     * The public constructor and setProtectedData fill this field through HexUtils.toHex, and
     * getProtectedData decodes it again on each call.
     */
    private String protectedData;
    private String protectionIdentifier;

    public AdfKeysetProtectedKey(byte[] protectedData, String protectionIdentifier) {
        this.protectedData = HexUtils.toHex(protectedData);
        this.protectionIdentifier = protectionIdentifier;
    }

    @SuppressWarnings("unused")
    private AdfKeysetProtectedKey() {
    }

    public byte[] getProtectedData() {
        return HexUtils.toBytes(protectedData);
    }

    public void setProtectedData(byte[] protectedData) {
        this.protectedData = HexUtils.toHex(protectedData);
    }

    public String getProtectionIdentifier() {
        return protectionIdentifier;
    }

    public void setProtectionIdentifier(String protectionIdentifier) {
        this.protectionIdentifier = protectionIdentifier;
    }
}
