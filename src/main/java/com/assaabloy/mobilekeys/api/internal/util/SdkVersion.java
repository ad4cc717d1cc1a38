/*
 * Static-only holder for the SDK version string; the private constructor throws, so reflective
 * instantiation fails as well.
 */
package com.assaabloy.mobilekeys.api.internal.util;

public final class SdkVersion {


    private SdkVersion() throws IllegalAccessException {
        throw new IllegalAccessException("Not allowed to initialize class");
    }

    public static String getApiVersion() {
        return "6.3.2.284";
    }
}
