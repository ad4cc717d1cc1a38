package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * A command whose keys are written encrypted under the session's KEK pair.
 */
public interface KekProtected {
    void protect(SymmetricKeyPair kekKeyPair);
}
