/*
 * Tells whether a keyset holds privacy keys or authentication keys.
 */
package com.assaabloy.seos.access.domain;

public enum KeyType {
    PRIVACY_KEY,
    AUTHENTICATION_KEY
}
