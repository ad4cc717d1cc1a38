package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.List;

/**
 * Protects the keys of an ADF while it is stored outside the card, and gives them back.
 */
public interface KeyProtectionProvider {
    List<AdfKeysetProtectedKey> protect(List<SymmetricKey> keys);

    AdfKeysetProtectedKey protect(EccPrivateKey key);

    List<SymmetricKey> unwrap(List<AdfKeysetProtectedKey> keys);

    EccPrivateKey unwrapEcc(AdfKeysetProtectedKey key);
}
