package com.assaabloy.mobilekeys.api;

/**
 * Where the secure element lives; the SDK's own runs in memory.
 */
public enum SecureElementType {
    EMULATED
}
