/*
 * Immutable value made through the nested Builder; the session reads the package-private getters
 * while establishing. The builder checks nothing, so any field may be null.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;

/**
 * What a session selects, with which privacy keyset, and the keyset it authenticates with, if
 * any. Secure messaging is required exactly when it authenticates.
 */
public class SessionParameters {
    private final Select selection;
    private final PrivacyKeyset privacyKeyset;
    private final SymmetricAuthenticationKeyset authenticationKeyset;

    /**
     * Package-private, so code outside the package must use the Builder.
     */
    SessionParameters(Select selection, PrivacyKeyset privacyKeyset, SymmetricAuthenticationKeyset authenticationKeyset) {
        this.selection = selection;
        this.privacyKeyset = privacyKeyset;
        this.authenticationKeyset = authenticationKeyset;
    }

    /**
     * SessionImpl also turns secure messaging on for a terminal key exchange, whatever this
     * returns.
     */
    public boolean isRequireSecureMessaging() {
        return authenticationKeyset != null;
    }

    Select selection() {
        return selection;
    }

    PrivacyKeyset privacyKeyset() {
        return privacyKeyset;
    }

    SymmetricAuthenticationKeyset authenticationKeyset() {
        return authenticationKeyset;
    }

    /**
     * Each setter returns the builder for chaining. Each build call makes a new instance from the
     * current values, so one builder can produce several parameter sets.
     */
    public static class Builder {
        private Select selection;
        private PrivacyKeyset privacyKeyset;
        private SymmetricAuthenticationKeyset authenticationKeyset;

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public Builder setAuthenticationKeyset(SymmetricAuthenticationKeyset authenticationKeyset) {
            this.authenticationKeyset = authenticationKeyset;
            return this;
        }

        public SessionParameters build() {
            return new SessionParameters(selection, privacyKeyset, authenticationKeyset);
        }
    }
}
