/*
 * Marks which session key derivation method applies. It carries no data and is written, as a bare
 * tag with length 0, only when the method is NIST_SP_800_108.
 */
package com.assaabloy.seos.access.domain;

public class SessionKeyDerivationMethodMarker extends WritableSeosObjectBase {
    public enum Method {
        NIST_SP_800_56A,
        @Deprecated
        NIST_SP_800_108
    }

    public static final SeosTag SESSION_KEY_DERIVATION_TAG = new SeosTag(0xDF60);

    public SessionKeyDerivationMethodMarker(Method method) {
        super(SESSION_KEY_DERIVATION_TAG, new byte[0], method == Method.NIST_SP_800_108, AmrObjectPriority.ACCESS_LIST_PRIORITY);
    }
}
