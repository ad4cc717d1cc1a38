package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.seos.access.internal.util.BitOperation;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

/**
 * Flags for authentication keys.
 */
public final class AuthenticationKeysetFlags extends KeysetFlags {

    /**
     * Pseudo-random mode is used; two octets of card data follow the flags.
     */
    private static final int PSEUDO_RANDOM_MODE_BIT = 3;
    /**
     * When set, the second octet of the flags follows the first octet.
     */
    private static final int TWO_OCTET_FLAGS_BIT = 4;
    /**
     * Keyset is optional
     */
    private static final int OPTIONAL_BIT = 5;
    /**
     * Secure messaging is required with this key
     */
    private static final int SECURE_MESSAGING_BIT = 7;
    /**
     * The keyset cannot be used for last authentication information.
     */
    private static final int DISABLE_LAST_AUTH_BIT = 0;
    /**
     * The key is an ECC key for AKE.
     */
    private static final int AKE_KEY_BIT = 1;

    /**
     * A static KEK is required.
     */
    private static final int REQUIRE_STATIC_KEK = 2;
    /**
     * A dynamic KEK is required.
     */
    private static final int REQUIRE_DYNAMIC_KEK = 3;
    /**
     * Biometric validation is required.
     */
    private static final int REQUIRE_BIOMETRICS = 6;

    /**
     * Bytes are stored as given, with no length or consistency check.
     */
    AuthenticationKeysetFlags(byte[] flags) {
        super(flags);
    }

    public boolean isOptional() {
        return BitOperation.isBitSet(flags[0], OPTIONAL_BIT);
    }

    public boolean isSecureMessagingRequired() {
        return BitOperation.isBitSet(flags[0], SECURE_MESSAGING_BIT);
    }

    /**
     * Second-byte flags count only when the two-octet bit is set in the first byte. Otherwise
     * flags[1] is not a flag byte and is ignored.
     */
    public boolean isLastAuthenticationInfoDisabled() {
        return isSetInSecondByte(DISABLE_LAST_AUTH_BIT);
    }

    public boolean isPseudoRandomMode() {
        return BitOperation.isBitSet(flags[0], PSEUDO_RANDOM_MODE_BIT);
    }

    public boolean isStaticKekRequired() {
        return isSetInSecondByte(REQUIRE_STATIC_KEK);
    }

    public boolean isDynamicKekRequired() {
        return isSetInSecondByte(REQUIRE_DYNAMIC_KEK);
    }

    public boolean isBiometricsRequired() {
        return isSetInSecondByte(REQUIRE_BIOMETRICS);
    }

    public boolean isAkeKey() {
        return isSetInSecondByte(AKE_KEY_BIT);
    }

    /**
     * For non-AKE keys, the byte after the flags, the trailing zero the Builder writes, is forced
     * to 0. It sits at index 1 with one flag octet and index 2 with two. AKE flags are only two
     * bytes with no trailing byte, so index 2 would be out of range; they are skipped.
     */
    @Override
    byte[] encode() {

        byte[] data = super.encode();
        if (!isAkeKey()) {
            data[1 + (BitOperation.isBitSet(flags[0], TWO_OCTET_FLAGS_BIT) ? 1 : 0)] = 0;
        }
        return ArrayUtils.copy(data);
    }

    /**
     * Extract key flags from parsed keyset data.
     *
     * @param keySetPart decoded key flags from key set
     */
    static AuthenticationKeysetFlags fromKeysetData(byte[] keySetPart) {

        if (getKeyType(keySetPart) != KeyType.AUTHENTICATION_KEY) {
            throw new IllegalStateException("Invalid key type, key flags are not from an "
                    + "authentication key");
        }

        int flagLen = 2;
        if (BitOperation.isBitSet(keySetPart[0], TWO_OCTET_FLAGS_BIT)) {
            flagLen++;
            if (BitOperation.isBitSet(keySetPart[1], AKE_KEY_BIT)) {
                flagLen--;
            }
        }
        if (BitOperation.isBitSet(keySetPart[0], PSEUDO_RANDOM_MODE_BIT)) {
            flagLen += 2;
        }
        return new AuthenticationKeysetFlags(Arrays.copyOf(keySetPart, flagLen));
    }

    private boolean isSetInSecondByte(int bitToCheck) {
        return BitOperation.isBitSet(flags[0], TWO_OCTET_FLAGS_BIT)
                && BitOperation.isBitSet(flags[1], bitToCheck);
    }

    /**
     * Builder for {@link AuthenticationKeysetFlags}. Provides a fluent API to create the flags for
     * an authentication keyset.
     */
    public static class Builder extends KeysetFlags.Builder<Builder> {

        private Boolean optional;
        /**
         * Secure messaging defaults to required; only withOptionalSecureMessaging clears it.
         */
        private boolean secureMessagingRequired = true;
        private Boolean disableLastAuthenticationInfo;
        private Boolean staticKek;
        private Boolean dynamicKek;
        // if set, pseudo-random mode is used with this card data
        private Short pseudoRandomCardData;
        private Boolean requireBiometrics;

        /**
         * Defines which KEK mode is required for the keyset.
         *
         * @param mode {@link KekMode}
         * @return builder
         */
        public Builder withKekMode(KekMode mode) {
            // A null mode throws NullPointerException from the switch. Calling this with both
            // modes sets both KEK flags.
            switch (mode) {
                case STATIC:
                    staticKek = true;
                    break;
                case DYNAMIC:
                    dynamicKek = true;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown KEK mode: " + mode);
            }
            return this;
        }

        public Builder withOptional(boolean optional) {
            this.optional = optional;
            return this;
        }

        public Builder withOptionalSecureMessaging() {
            this.secureMessagingRequired = false;
            return this;
        }

        public Builder withLastAuthenticationInfoDisabled() {
            this.disableLastAuthenticationInfo = true;
            return this;
        }

        public Builder withPseudoRandomMode(short cardData) {
            this.pseudoRandomCardData = cardData;
            return this;
        }

        public Builder withBiometricsRequired() {
            this.requireBiometrics = true;
            return this;
        }

        public AuthenticationKeysetFlags build() {
            // Optional has no default; withOptional must be called before build.
            DataValidator.notNull(optional, "optional");

            FluentOutputStream out = new FluentOutputStream();
            int flags = commonFlags(KeyType.AUTHENTICATION_KEY);
            flags = BitOperation.setBit(flags, PSEUDO_RANDOM_MODE_BIT,
                    pseudoRandomCardData != null);
            // The two-octet bit is derived from the same flags that decide whether the second byte
            // is written, so the bit and the byte always agree.
            flags = BitOperation.setBit(flags, TWO_OCTET_FLAGS_BIT,
                    requiresSecondByte()); // need two octets
            flags = BitOperation.setBit(flags, OPTIONAL_BIT, optional);
            flags = BitOperation.setBit(flags, SECURE_MESSAGING_BIT, secureMessagingRequired);
            out.write(BitOperation.asByte(flags));

            int flags2 = 0;
            flags2 = BitOperation.setBit(flags2, DISABLE_LAST_AUTH_BIT,
                    setAndTrue(disableLastAuthenticationInfo));
            flags2 = BitOperation.setBit(flags2, REQUIRE_STATIC_KEK, setAndTrue(staticKek));
            flags2 = BitOperation.setBit(flags2, REQUIRE_DYNAMIC_KEK, setAndTrue(dynamicKek));
            flags2 = BitOperation.setBit(flags2, REQUIRE_BIOMETRICS, setAndTrue(requireBiometrics));
            if (flags2 != 0) {
                out.write(BitOperation.asByte(flags2));
            }
            // This zero byte is always written. fromKeysetData counts it in the flag length and
            // encode rewrites it.
            out.write((byte) 0);

            // Card data follows the zero byte as two bytes, matching the +2 in fromKeysetData.
            if (pseudoRandomCardData != null) {
                byte[] random = ByteUtils.shortToByteArray(pseudoRandomCardData);
                out.write(random);
            }
            return new AuthenticationKeysetFlags(out.toByteArray());
        }

        private boolean requiresSecondByte() {
            return setAndTrue(disableLastAuthenticationInfo)
                    || setAndTrue(staticKek)
                    || setAndTrue(dynamicKek)
                    || setAndTrue(requireBiometrics);
        }

        private boolean setAndTrue(Boolean b) {
            return b != null && b;
        }
    }

    /**
     * Builder for authentication key flags used for AKE. The builder provides a fluent API to create
     * the needed flags for an authentication key.
     */
    public static class AkeBuilder extends KeysetFlags.Builder<AkeBuilder> {
        private Boolean disableLastAuthenticationInfo;
        private boolean secureMessagingRequired = true;

        /**
         * Secure messaging will be optional, not mandatory, the flag will be set to false
         *
         * @return the builder
         */
        public AkeBuilder withOptionalSecureMessaging() {
            this.secureMessagingRequired = false;
            return this;
        }

        /**
         * Last authentication info can not be used for this key.
         *
         * @return the builder
         */
        public AkeBuilder withLastAuthenticationInfoDisabled() {
            this.disableLastAuthenticationInfo = true;
            return this;
        }

        /**
         * Constructs an authentication key flags for AKE from the provided flags.
         *
         * @return a valid key flags object
         */
        public AuthenticationKeysetFlags build() {
            // Output is always exactly two bytes: the first with the two-octet bit set, and the
            // second with the AKE bit. There is no trailing zero and no card data, which is why
            // encode and fromKeysetData treat AKE flags specially.
            FluentOutputStream out = new FluentOutputStream();
            // Defaults
            // not optional, no pseudo-random mode, no static KEK, no dynamic KEK,
            // secure messaging mandatory
            int firstByte = commonFlags(KeyType.AUTHENTICATION_KEY);
            firstByte = BitOperation.setBit(firstByte, TWO_OCTET_FLAGS_BIT, true); // need two octets
            firstByte = BitOperation.setBit(firstByte, SECURE_MESSAGING_BIT,
                    secureMessagingRequired);
            out.write(BitOperation.asByte(firstByte));

            // two octets and is an AKE key
            int secondByte = 0;
            secondByte = BitOperation.setBit(secondByte, DISABLE_LAST_AUTH_BIT,
                    setAndTrue(disableLastAuthenticationInfo));
            secondByte = BitOperation.setBit(secondByte, AKE_KEY_BIT, true);
            // The AKE bit is always set, so this is always true and the second byte is always
            // written.
            if (secondByte != 0) {
                out.write(BitOperation.asByte(secondByte));
            }
            return new AuthenticationKeysetFlags(out.toByteArray());
        }

        private boolean setAndTrue(Boolean b) {
            return b != null && b;
        }
    }

    public enum KekMode {
        STATIC, DYNAMIC
    }
}
