/*
 * Holds the settings needed to build an offline Seos script, namely selection, keysets,
 * algorithms, diversifier, counter and flags. The constructor is package-private, so outside code
 * creates instances through Builder. The constructor rejects missing required values, and
 * Builder.build() derives the two secure messaging flags from whether disableSecureMessaging() and
 * setAuthenticationKeyset() were called. The fields are final and have no setters, but the held
 * objects are stored as given.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;

public class ScriptParameters {
    private final Diversifier diversifier;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;
    /**
     * True only when the builder's disableSecureMessaging() was called.
     */
    private final boolean secureMessagingDisabled;
    /**
     * Derived in build(): true when an authentication keyset is present and secure messaging was
     * not disabled.
     */
    private final boolean requireSecureMessaging;
    private final boolean useTestVectors;
    private final Select select;
    private final PrivacyKeyset privacyKeyset;
    /**
     * Counter passed with the authentication keyset, and 0 when setAuthenticationKeyset was never
     * called.
     */
    private final int counter;
    private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
    private final boolean selectApplet;
    /**
     * Null unless setStaticKeyEncryptionKey was called on the builder.
     */
    private final SymmetricKeyPair kekKeyPair;

    /**
     * Checks run in a fixed order and only the first missing value is reported. The authentication
     * keyset and KEK pair may be null.
     */
    ScriptParameters(boolean selectApplet, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm,
                     boolean secureMessagingDisabled, boolean requireSecureMessaging, boolean useTestVectors,
                     Select select, PrivacyKeyset privacyKeyset, SymmetricAuthenticationKeyset symmetricAuthenticationKeyset,
                     int counter,
                     SymmetricKeyPair kekKeyPair) {
        if (diversifier == null) {
            throw new IllegalArgumentException("Diversifier is required");
        } else if (encryptionAlgorithm == null) {
            throw new IllegalArgumentException("Encryption algorithm is required");
        } else if (hashAlgorithm == null) {
            throw new IllegalArgumentException("Hash algorithm is required");
        } else if (privacyKeyset == null) {
            throw new IllegalArgumentException("Privacy credential is required");
        } else if (select == null) {
            throw new IllegalArgumentException("Select is required");
        } else if (select.type() == Select.Type.EMPTY) {
            throw new IllegalArgumentException("Select EMPTY not supported for offline scripts");
        }

        this.diversifier = diversifier;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
        this.secureMessagingDisabled = secureMessagingDisabled;
        this.requireSecureMessaging = requireSecureMessaging;
        this.useTestVectors = useTestVectors;
        this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
        this.counter = counter;
        this.privacyKeyset = privacyKeyset;
        this.select = select;
        this.selectApplet = selectApplet;
        this.kekKeyPair = kekKeyPair;
    }

    boolean isSelectApplet() {
        return selectApplet;
    }

    boolean isRequireSecureMessaging() {
        return requireSecureMessaging;
    }

    boolean isSecureMessagingDisabled() {
        return secureMessagingDisabled;
    }

    boolean isUseTestVectors() {
        return useTestVectors;
    }

    Select getSelect() {
        return select;
    }

    SymmetricAuthenticationKeyset getSymmetricAuthenticationKeyset() {
        return symmetricAuthenticationKeyset;
    }

    PrivacyKeyset getPrivacyKeyset() {
        return privacyKeyset;
    }

    Diversifier getDiversifier() {
        return diversifier;
    }

    int getCounter() {
        return counter;
    }

    HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public SymmetricKeyPair kekKeyPair() {
        return kekKeyPair;
    }

    /**
     * Collects values in any order and validates only in build(), so a builder can be reused to
     * build several instances.
     */
    public static class Builder {
        /**
         * A Boolean is used so that null can mean never set, which build() treats differently from
         * false.
         */
        private Boolean requireSecureMessaging;
        private boolean useTestVectors = false;
        /**
         * By default the script includes the applet selection, and excludeSelectAppletCommand()
         * turns that off.
         */
        private boolean selectApplet = true;
        private Select select;
        private SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
        private int counter;
        private PrivacyKeyset privacyKeyset;
        private Diversifier diversifier;
        private EncryptionAlgorithm encryptionAlgorithm;
        private HashAlgorithm hashAlgorithm;
        private SymmetricKeyPair kekKeyPair;

        public ScriptParameters build() {
            // Derived here without changing the builder, so a second build sees the caller's flag.
            Boolean requireSecureMessaging = this.requireSecureMessaging;
            // Worked cases: with no disable call and a keyset, disabled is false and require is
            // true; with neither, both are false; after disableSecureMessaging(), disabled is true
            // and require is false whatever the keyset.
            boolean secureMessagingDisabled = requireSecureMessaging != null;
            if (requireSecureMessaging == null) {
                requireSecureMessaging = symmetricAuthenticationKeyset != null;
            } else if (requireSecureMessaging && symmetricAuthenticationKeyset == null) {
                throw new IllegalArgumentException("Secure messaging requires an authentication credential");
            }

            return new ScriptParameters(selectApplet, diversifier, encryptionAlgorithm, hashAlgorithm, secureMessagingDisabled, requireSecureMessaging, useTestVectors, select, privacyKeyset, symmetricAuthenticationKeyset, counter, kekKeyPair);
        }

        public Builder setSelection(Select select) {
            this.select = select;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        /**
         * The counter is stored only together with a keyset, and the keyset's presence also
         * decides requireSecureMessaging in build().
         */
        public Builder setAuthenticationKeyset(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, int counter) {
            this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
            this.counter = counter;
            return this;
        }

        public Builder disableSecureMessaging() {
            this.requireSecureMessaging = false;
            return this;
        }

        public Builder enableTestVectors() {
            this.useTestVectors = true;
            return this;
        }

        public Builder excludeSelectAppletCommand() {
            selectApplet = false;
            return this;
        }

        public Builder setDiversifier(Diversifier diversifier) {
            this.diversifier = diversifier;
            return this;
        }

        public Builder setCardAlgorithms(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.hashAlgorithm = hashAlgorithm;
            return this;
        }

        /**
         * Each call replaces the pair with a new SymmetricKeyPair made from the two keys.
         */
        public Builder setStaticKeyEncryptionKey(SymmetricKey staticKey, SymmetricKey dynamicKey) {
            this.kekKeyPair = new SymmetricKeyPair(staticKey, dynamicKey);
            return this;
        }
    }

}
