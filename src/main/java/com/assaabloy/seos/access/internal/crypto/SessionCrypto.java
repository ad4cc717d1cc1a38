/*
 * Declares the operations of a secure-messaging session: resetting state, installing static KEK
 * keys, reading the session keys, wrapping commands in SecureData, KEK protection, encryption,
 * decryption, and verifying a response against its status word.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SessionCrypto {
    void resetSessionState();

    void staticKekKeys(SymmetricKeyPair symmetricKeyPair);

    SessionEstablishmentResult keys();

    SecureData createSecureData(ApduCommand apdu, byte[] cryptogram, Byte expectedLength);

    void protectWithKek(KekProtected cmd);

    byte[] decrypt(byte[] data);

    byte[] encrypt(byte[] data);

    void verifyResponse(SecureData secureData, StatusWord statusWord);

}
