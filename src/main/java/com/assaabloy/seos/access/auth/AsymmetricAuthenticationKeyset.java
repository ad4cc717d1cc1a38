package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EccKeyPair;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.domain.AkeCertificate;

/**
 * The terminal's side of an authenticated key exchange. The ephemeral key stays the same for the
 * life of the keyset, since each step of an exchange asks for it again.
 */
public abstract class AsymmetricAuthenticationKeyset {
    public abstract byte keyReference();

    public abstract AkeCertificate terminalCertificate();

    public abstract EccPublicKey cardRootPublicKey();

    public abstract EccKeyPair terminalEphemeralKey();

    public abstract EccKeyPair terminalStaticKey();
}
