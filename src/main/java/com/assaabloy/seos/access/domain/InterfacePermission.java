/*
 * The keyless access-rule bytes F0 to F2, which map to free access, contact-only access or
 * contactless-only access.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * Access over an interface, without a key.
 */
public enum InterfacePermission implements Permission {
    FREE_ACCESS((byte) 0xF0),
    CONTACT((byte) 0xF1),
    CONTACTLESS((byte) 0xF2);

    private final byte value;

    InterfacePermission(byte value) {
        this.value = value;
    }

    @Override
    public byte value() {
        return value;
    }

    /**
     * This is a linear search over the three constants. For example, byte F2 gives CONTACTLESS.
     */
    public static InterfacePermission parseValue(byte value) {
        for (InterfacePermission permission : values()) {
            if (permission.value == value) {
                return permission;
            }
        }
        // Any other byte, such as a key reference like 01, throws with the byte in hex.
        throw new EnumConstantNotPresentException(InterfacePermission.class, HexUtils.toHex(value));
    }
}
