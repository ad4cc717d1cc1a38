package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * A copy of the array, or null for null.
     */
    public static byte[] copy(byte[] data) {
        return Arrays.clone(data);
    }
}
