/*
 * Hands out a MobileKeys; implementations decide whether it is shared or new.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;

public interface MobileKeysFactory {
    MobileKeys getMobileKeys();
}
