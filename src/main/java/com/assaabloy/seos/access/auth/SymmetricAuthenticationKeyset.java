package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * The keys of a mutual authentication, which may depend on the selected file.
 */
public abstract class SymmetricAuthenticationKeyset {
    public abstract byte keyReference();

    public abstract SymmetricKeyPair authenticationKeys(SelectionResult selectionResult);
}
